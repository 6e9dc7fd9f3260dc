package com.lc.ibps.api.base.query;

import java.util.ArrayList;
import java.util.List;

/** One page of rows with the page result. */
public class PageList<T> extends ArrayList<T> {

	private static final long serialVersionUID = 1L;

	private final PageResult pageResult;

	public PageList(List<T> rows, PageResult pageResult) {
		super(rows);
		this.pageResult = pageResult;
	}

	public PageResult getPageResult() {
		return pageResult;
	}
}
