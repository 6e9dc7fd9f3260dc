/*
 * Adds getString, which reads a map value as text through Hutool's getStr.
 */
package com.lc.ibps.base.core.util;

import java.util.Map;

public class MapUtil extends cn.hutool.core.map.MapUtil {

	public static String getString(Map<?, ?> map, Object key) {
		return getStr(map, key);
	}
}
