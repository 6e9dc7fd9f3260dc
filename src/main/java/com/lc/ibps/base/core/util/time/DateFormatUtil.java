package com.lc.ibps.base.core.util.time;

import cn.hutool.core.date.DateUtil;

/** format(Date, pattern) gives null for a null date. */
public class DateFormatUtil extends DateUtil {
}
