/*
 * Exposes Spring's StringRedisTemplate through a static field for static callers.
 */
package com.lc.ibps.cloud.redis.utils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Component;

@Component
@Lazy(false)
public class RedisUtil {

	public static StringRedisTemplate redisTemplate;

	@Autowired
	public void setRedisTemplate(StringRedisTemplate redisTemplate) {
		// @Lazy(false) creates this bean at startup, which sets the field early.
		RedisUtil.redisTemplate = redisTemplate;
	}
}
