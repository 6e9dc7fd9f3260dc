package com.lc.ibps.cloud.file.util;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.EnvUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.components.upload.constants.SaveType;
import com.obs.services.ObsClient;
import com.obs.services.ObsConfiguration;
import com.obs.services.model.ObjectMetadata;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

/**
 * Static helpers over a Huawei OBS client, after AliyunOssUtil: objects are found by fileId alone,
 * and every operation first creates the bucket if it does not exist.
 */
public class HuaweiObsUtil {

	/** Returns null unless file.saveType is huaweiobs. */
	public static ObsClient create() {
		if (!SaveType.huaweiobs.name().equals(EnvUtil.getProperty("file.saveType", ""))) {
			return null;
		}
		ObsConfiguration conf = new ObsConfiguration();
		conf.setEndPoint(EnvUtil.getProperty("huawei.obs.endpoint", "https://obs.cn-north-4.myhuaweicloud.com"));
		conf.setPathStyle(EnvUtil.getProperty("huawei.obs.path-style", Boolean.class, false));
		conf.setConnectionTimeout(EnvUtil.getProperty("huawei.obs.connection-timeout-ms", Integer.class, 10000));
		conf.setSocketTimeout(EnvUtil.getProperty("huawei.obs.socket-timeout-ms", Integer.class, 10000));
		conf.setMaxErrorRetry(EnvUtil.getProperty("huawei.obs.max-error-retry", Integer.class, 3));
		return new ObsClient(EnvUtil.getProperty("huawei.obs.access-key-id", ""),
				EnvUtil.getProperty("huawei.obs.access-key-secret", ""), conf);
	}

	/** A blank name falls back to huawei.obs.bucket. */
	public static String bucket(String bucketName) {
		return StringUtil.isBlank(bucketName) ? EnvUtil.getProperty("huawei.obs.bucket", "file") : bucketName;
	}

	public static String makeBucketIfAbsent(ObsClient obsClient, String bucketName) {
		bucketName = bucket(bucketName);
		if (!obsClient.headBucket(bucketName)) {
			obsClient.createBucket(bucketName);
		}
		return bucketName;
	}

	/** Stores the bytes with the file name as user metadata; returns the ETag. */
	public static String uploadByBytes(ObsClient obsClient, String bucketName, String fileId, String filename,
			byte[] data) {
		bucketName = makeBucketIfAbsent(obsClient, bucketName);
		ObjectMetadata metadata = new ObjectMetadata();
		metadata.addUserMetadata("filename", filename);
		return obsClient.putObject(bucketName, fileId, new ByteArrayInputStream(data), metadata).getEtag();
	}

	public static byte[] downloadToBytes(ObsClient obsClient, String bucketName, String fileId, String filename,
			String etag) throws IOException {
		bucketName = stat(obsClient, bucketName, fileId, etag);
		try (InputStream stream = obsClient.getObject(bucketName, fileId).getObjectContent()) {
			return IOUtils.toByteArray(stream);
		}
	}

	/** A missing object is ignored. */
	public static void remove(ObsClient obsClient, String bucketName, String fileId, String etag) {
		bucketName = makeBucketIfAbsent(obsClient, bucketName);
		if (obsClient.doesObjectExist(bucketName, fileId)) {
			obsClient.deleteObject(bucketName, fileId);
		}
	}

	/** Throws REQUEST_407 when the object is missing; returns the resolved bucket name. */
	public static String stat(ObsClient obsClient, String bucketName, String fileId, String etag) {
		bucketName = makeBucketIfAbsent(obsClient, bucketName);
		if (!obsClient.doesObjectExist(bucketName, fileId)) {
			throw new BaseException(StateEnum.REQUEST_407.getCode(), StateEnum.REQUEST_407.getText());
		}
		return bucketName;
	}
}
