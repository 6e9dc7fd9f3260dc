/*
 * Static holder of the Spring application context, giving beans and settings to code outside
 * injection. setContext must run before any getter, because each getter dereferences the field and
 * would throw NullPointerException while it is still null.
 */
package com.lc.ibps.base.core.util;

import org.springframework.context.ApplicationContext;

/**
 * Static access to the application context; the initial configuration sets it.
 */
public class AppUtil {

	private static ApplicationContext context;

	public static void setContext(ApplicationContext context) {
		AppUtil.context = context;
	}

	public static ApplicationContext getContext() {
		return context;
	}

	public static Object getBean(String name) {
		return context.getBean(name);
	}

	public static <T> T getBean(Class<T> type) {
		return context.getBean(type);
	}

	public static String getProperty(String key) {
		return context.getEnvironment().getProperty(key);
	}

	/**
	 * Spring returns defaultValue when the key is absent.
	 */
	public static <T> T getProperty(String key, Class<T> type, T defaultValue) {
		return context.getEnvironment().getProperty(key, type, defaultValue);
	}
}
