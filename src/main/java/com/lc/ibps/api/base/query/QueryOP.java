package com.lc.ibps.api.base.query;

/** How a condition compares its column with its value. */
public enum QueryOP {
	EQUAL, LIKE
}
