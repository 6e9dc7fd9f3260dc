/*
 * Immutable page number and size, with the total row count across all pages, stored as given
 * without any checks.
 */
package com.lc.ibps.api.base.query;

public class PageResult {

	private final int page;
	private final int limit;
	private final long totalCount;

	public PageResult(int page, int limit, long totalCount) {
		this.page = page;
		this.limit = limit;
		this.totalCount = totalCount;
	}

	public int getPage() {
		return page;
	}

	public int getLimit() {
		return limit;
	}

	public long getTotalCount() {
		return totalCount;
	}
}
