/*
 * Pools FastDFS tracker connections with Commons Pool 2. The class is both the factory that
 * creates, validates and closes TrackerServer objects and the owner of the pool it feeds. Callers
 * borrow with getConnection and must return each connection through releaseConnection; otherwise
 * the pool runs dry and a borrow waits up to ten seconds before failing.
 */
package com.lc.ibps.cloud.fastdfs.factory;

import com.lc.ibps.cloud.fastdfs.config.FastDFSConfig;

import java.io.IOException;
import java.time.Duration;

import org.apache.commons.pool2.BasePooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.apache.commons.pool2.impl.GenericObjectPool;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.csource.fastdfs.ProtoCommon;
import org.csource.fastdfs.TrackerClient;
import org.csource.fastdfs.TrackerServer;
import org.springframework.stereotype.Component;

/** A pool of tracker connections; each is tested with an active test when borrowed. */
@Component
public class ConnectionCommonsPool2Factory extends BasePooledObjectFactory<TrackerServer> {

	private final GenericObjectPool<TrackerServer> pool;

	public ConnectionCommonsPool2Factory(FastDFSConfig fastDFSConfig) {
		GenericObjectPoolConfig<TrackerServer> config = new GenericObjectPoolConfig<>();
		// Each borrow runs validateObject; a connection that fails is destroyed instead of being
		// handed out.
		config.setTestOnBorrow(true);
		config.setMaxWait(Duration.ofSeconds(10));
		config.setJmxEnabled(false);
		this.pool = new GenericObjectPool<>(this, config);
	}

	public TrackerServer getConnection() throws Exception {
		return pool.borrowObject();
	}

	public void releaseConnection(TrackerServer trackerServer) {
		if (trackerServer != null) {
			pool.returnObject(trackerServer);
		}
	}

	@Override
	public TrackerServer create() throws Exception {
		// A null here means no tracker answered; throwing makes the borrow fail instead of handing
		// out null.
		TrackerServer trackerServer = new TrackerClient().getConnection();
		if (trackerServer == null) {
			throw new IOException("No FastDFS tracker can be reached");
		}
		return trackerServer;
	}

	@Override
	public PooledObject<TrackerServer> wrap(TrackerServer trackerServer) {
		return new DefaultPooledObject<>(trackerServer);
	}

	@Override
	public boolean validateObject(PooledObject<TrackerServer> p) {
		try {
			// Sends the FastDFS active-test command; false or an I/O error marks the connection
			// invalid.
			return ProtoCommon.activeTest(p.getObject().getSocket());
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public void destroyObject(PooledObject<TrackerServer> p) {
		try {
			p.getObject().close();
		} catch (IOException e) {
			// the connection is gone already
		}
	}
}
