/*
 * Debug logging that skips the call entirely when debug is disabled.
 */
package com.lc.ibps.base.core.util;

import org.slf4j.Logger;

public class LogUtil {

	public static void debug(Logger logger, String format, Object... args) {
		if (logger.isDebugEnabled()) {
			logger.debug(format, args);
		}
	}
}
