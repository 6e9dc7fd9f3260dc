package com.lc.ibps.cloud.file.util;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.EnvUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.components.upload.constants.SaveType;

import io.minio.BucketExistsArgs;
import io.minio.GetObjectArgs;
import io.minio.MakeBucketArgs;
import io.minio.MinioClient;
import io.minio.PutObjectArgs;
import io.minio.RemoveObjectArgs;
import io.minio.StatObjectArgs;
import io.minio.errors.ErrorResponseException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.apache.commons.io.IOUtils;

/**
 * Static helpers over a MinIO 7 client, after AliyunOssUtil: objects are found by fileId alone, and
 * every operation first creates the bucket if it does not exist.
 */
public class MinioClient7Util {

	/** Returns null unless file.saveType is minio. */
	public static MinioClient createMinioClient() {
		if (!SaveType.minio.name().equals(EnvUtil.getProperty("file.saveType", ""))) {
			return null;
		}
		return MinioClient.builder().endpoint(EnvUtil.getProperty("minio.endpoint", "http://127.0.0.1:9000"))
				.credentials(EnvUtil.getProperty("minio.access-key", ""), EnvUtil.getProperty("minio.secret-key", ""))
				.build();
	}

	public static long getExpireTimeSeconds() {
		return EnvUtil.getProperty("minio.expire-time-seconds", Long.class, 600L);
	}

	/** A blank name falls back to minio.bucket. */
	public static String bucket(String bucketName) {
		return StringUtil.isBlank(bucketName) ? EnvUtil.getProperty("minio.bucket", "file") : bucketName;
	}

	public static String makeBucketIfAbsent(MinioClient client, String bucketName) throws Exception {
		bucketName = bucket(bucketName);
		if (!client.bucketExists(BucketExistsArgs.builder().bucket(bucketName).build())) {
			client.makeBucket(MakeBucketArgs.builder().bucket(bucketName).build());
		}
		return bucketName;
	}

	/** Stores the bytes with the file name as user metadata; returns the ETag. */
	public static String uploadByBytes(MinioClient client, String bucketName, String fileId, String filename,
			byte[] data) throws Exception {
		bucketName = makeBucketIfAbsent(client, bucketName);
		String encodedName = URLEncoder.encode(filename == null ? "" : filename, StandardCharsets.UTF_8);
		return client.putObject(PutObjectArgs.builder().bucket(bucketName).object(fileId)
				.stream(new ByteArrayInputStream(data), data.length, -1)
				.userMetadata(Collections.singletonMap("filename", encodedName)).build()).etag();
	}

	/** The object's content; a missing object throws REQUEST_407. The caller closes the stream. */
	public static InputStream download(MinioClient client, String bucketName, String fileId, String filename,
			String etag) throws Exception {
		bucketName = stat(client, bucketName, fileId, etag);
		return client.getObject(GetObjectArgs.builder().bucket(bucketName).object(fileId).build());
	}

	public static byte[] downloadToBytes(MinioClient client, String bucketName, String fileId, String filename,
			String etag) throws Exception {
		try (InputStream stream = download(client, bucketName, fileId, filename, etag)) {
			return IOUtils.toByteArray(stream);
		}
	}

	public static void remove(MinioClient client, String bucketName, String fileId, String etag) throws Exception {
		bucketName = makeBucketIfAbsent(client, bucketName);
		client.removeObject(RemoveObjectArgs.builder().bucket(bucketName).object(fileId).build());
	}

	/** Throws REQUEST_407 when the object is missing; returns the resolved bucket name. */
	public static String stat(MinioClient client, String bucketName, String fileId, String etag) throws Exception {
		bucketName = makeBucketIfAbsent(client, bucketName);
		try {
			client.statObject(StatObjectArgs.builder().bucket(bucketName).object(fileId).build());
		} catch (ErrorResponseException e) {
			throw new BaseException(StateEnum.REQUEST_407.getCode(), StateEnum.REQUEST_407.getText());
		}
		return bucketName;
	}
}
