/*
 * Hutool string helpers, plus concatenation of any values and suffix removal.
 */
package com.lc.ibps.base.core.util.string;

import cn.hutool.core.util.StrUtil;

public class StringUtil extends StrUtil {

	/** Joins the values' text, a null as "null". */
	public static String build(Object... values) {
		StringBuilder sb = new StringBuilder();
		for (Object value : values) {
			sb.append(value);
		}
		return sb.toString();
	}

	/**
	 * Text that does not end with the suffix comes back unchanged.
	 */
	public static String trimSuffix(String text, String suffix) {
		return removeSuffix(text, suffix);
	}
}
