package com.lc.ibps.base.core.util;

import cn.hutool.core.util.ObjectUtil;

/** isEmpty/isNotEmpty: null, empty text, collection, map or array count as empty. */
public class BeanUtils extends ObjectUtil {
}
