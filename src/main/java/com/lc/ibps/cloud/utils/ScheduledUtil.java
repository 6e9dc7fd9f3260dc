/*
 * Builds a scheduled pool with named threads, starts one fixed-rate task on it, and returns the
 * executor so the caller can stop it.
 */
package com.lc.ibps.cloud.utils;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import cn.hutool.core.thread.NamedThreadFactory;

public class ScheduledUtil {

	/** Runs execution on daemon threads after initialDelay, then every period. */
	public static ScheduledThreadPoolExecutor createAndRunningScheduledThreadPoolExecutor(int corePoolSize,
			String threadName, long initialDelay, long period, TimeUnit unit, Function<Void, Void> execution) {
		ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(corePoolSize,
				new NamedThreadFactory(threadName, true));
		// The function always receives null. A slow run delays the next rather than overlapping
		// it, and a run that throws suppresses every later run.
		executor.scheduleAtFixedRate(() -> execution.apply(null), initialDelay, period, unit);
		return executor;
	}
}
