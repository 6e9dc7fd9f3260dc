/*
 * Adds nothing of its own; exposes Hutool's array helpers under this package.
 */
package com.lc.ibps.base.core.util;

public class ArrayUtil extends cn.hutool.core.util.ArrayUtil {
}
