package com.lc.ibps.cloud.entity;

import com.lc.ibps.api.base.query.QueryOP;

import java.util.ArrayList;
import java.util.List;

/**
 * A query: conditions (column key, value, op, EQUAL when left out) and the page, e.g.
 * {"parameters":[{"key":"EXT_","value":"txt"}],"pageNo":1,"limit":10}.
 */
public class APIRequest {

	public record Parameter(String key, String value, QueryOP op) {
	}

	private List<Parameter> parameters = new ArrayList<>();
	private int pageNo = 1;
	private int limit = 20;

	public List<Parameter> getParameters() {
		return parameters;
	}

	public void setParameters(List<Parameter> parameters) {
		this.parameters = parameters;
	}

	public int getPageNo() {
		return pageNo;
	}

	public void setPageNo(int pageNo) {
		this.pageNo = pageNo;
	}

	public int getLimit() {
		return limit;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}
}
