/*
 * Binds the FastDFS client settings from properties, with defaults. After injection it pushes the
 * tracker list and timeouts into the library's global ClientGlobal state, which later tracker
 * connections use. expireTime is only exposed through its getter.
 */
package com.lc.ibps.cloud.fastdfs.config;

import java.util.Properties;

import javax.annotation.PostConstruct;

import org.csource.fastdfs.ClientGlobal;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/** The FastDFS client's settings (fastdfs.*), handed to ClientGlobal. */
@Component
public class FastDFSConfig {

	/**
	 * A host:port tracker list; defaults to a tracker on localhost port 22122.
	 */
	@Value("${fastdfs.tracker-servers:127.0.0.1:22122}")
	private String trackerServers;

	@Value("${fastdfs.connect-timeout-seconds:5}")
	private int connectTimeoutSeconds;

	@Value("${fastdfs.network-timeout-seconds:30}")
	private int networkTimeoutSeconds;

	/** Seconds an upload's state stays in Redis. */
	@Value("${fastdfs.expire-time:3600}")
	private long expireTime;

	/**
	 * Runs once, after the fields are injected, so the properties hold their resolved values.
	 */
	@PostConstruct
	public void init() throws Exception {
		Properties properties = new Properties();
		properties.setProperty(ClientGlobal.PROP_KEY_TRACKER_SERVERS, trackerServers);
		properties.setProperty(ClientGlobal.PROP_KEY_CONNECT_TIMEOUT_IN_SECONDS, String.valueOf(connectTimeoutSeconds));
		properties.setProperty(ClientGlobal.PROP_KEY_NETWORK_TIMEOUT_IN_SECONDS, String.valueOf(networkTimeoutSeconds));
		ClientGlobal.initByProperties(properties);
	}

	public long getExpireTime() {
		return expireTime;
	}
}
