package com.lc.ibps.api.base.query;

import java.util.ArrayList;
import java.util.List;

/**
 * Conditions on columns, all to hold, and the page asked for.
 */
public class QueryFilter {

	public record Condition(String name, Object value, QueryOP op) {
	}

	private final List<Condition> conditions = new ArrayList<>();
	private final int page;
	private final int limit;

	public QueryFilter(int page, int limit) {
		this.page = Math.max(page, 1);
		this.limit = Math.max(limit, 1);
	}

	/** value is what the user gave, realValue what the query compares with. */
	public void addFilterWithRealValue(String name, Object value, Object realValue, QueryOP op) {
		conditions.add(new Condition(name, realValue, op));
	}

	public List<Condition> getConditions() {
		return conditions;
	}

	public int getPage() {
		return page;
	}

	public int getLimit() {
		return limit;
	}
}
