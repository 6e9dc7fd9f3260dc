package com.lc.ibps.cloud.config;

import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.EnvUtil;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Lazy;

/**
 * Base of the initial configuration: sets the context holder before its beans are made, and
 * defines the eager envUtil bean, which also makes the configuration itself eager.
 */
public abstract class AbstractInitialConfigure implements ApplicationContextAware {

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) {
		AppUtil.setContext(applicationContext);
	}

	@Bean
	@Lazy(false)
	public EnvUtil envUtil() {
		return new EnvUtil();
	}
}
