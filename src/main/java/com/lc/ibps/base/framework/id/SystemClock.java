package com.lc.ibps.base.framework.id;

public class SystemClock {

	public static long now() {
		return System.currentTimeMillis();
	}

	/** Seconds from the earlier millisecond time to the later one. */
	public static double diff(long later, long earlier) {
		return (later - earlier) / 1000d;
	}
}
