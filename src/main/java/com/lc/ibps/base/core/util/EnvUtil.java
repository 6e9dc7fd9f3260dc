/*
 * Keeps the Spring Environment in a static field when the container calls setEnvironment, so
 * static getters can read settings. Calling a getter before that throws NullPointerException.
 */
package com.lc.ibps.base.core.util;

import org.springframework.context.EnvironmentAware;
import org.springframework.core.env.Environment;

/**
 * Static access to the settings; the bean named envUtil sets it.
 */
public class EnvUtil implements EnvironmentAware {

	private static Environment environment;

	@Override
	public void setEnvironment(Environment environment) {
		EnvUtil.environment = environment;
	}

	/**
	 * Returns defaultValue when the key is absent.
	 */
	public static String getProperty(String key, String defaultValue) {
		return environment.getProperty(key, defaultValue);
	}

	public static <T> T getProperty(String key, Class<T> type, T defaultValue) {
		return environment.getProperty(key, type, defaultValue);
	}
}
