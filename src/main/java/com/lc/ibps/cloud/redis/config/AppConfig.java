package com.lc.ibps.cloud.redis.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class AppConfig {

	@Value("${spring.application.name:file-server}")
	private String applicationName;

	/** The application name and the parts, joined by ":". */
	public String getRedisKey(String... parts) {
		return applicationName + ":" + String.join(":", parts);
	}
}
