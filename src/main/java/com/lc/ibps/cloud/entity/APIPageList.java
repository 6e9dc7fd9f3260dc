/*
 * Response holder for one page: the rows, plus their page position and total count. The caller
 * fills both through setters, and both start null.
 */
package com.lc.ibps.cloud.entity;

import com.lc.ibps.api.base.query.PageResult;

import java.util.List;

public class APIPageList<T> {

	private List<T> dataResult;
	private PageResult pageResult;

	public List<T> getDataResult() {
		return dataResult;
	}

	public void setDataResult(List<T> dataResult) {
		this.dataResult = dataResult;
	}

	public PageResult getPageResult() {
		return pageResult;
	}

	public void setPageResult(PageResult pageResult) {
		this.pageResult = pageResult;
	}
}
