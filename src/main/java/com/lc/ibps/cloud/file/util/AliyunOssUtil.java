/*
 * Builds Aliyun OSS clients from environment properties and wraps bucket and object calls on them.
 * Every object is addressed by a bucket and a fileId. bucket resolves a blank bucket name to a
 * configured default, and upload, stat and remove each pass through makeBucketIfAbsent, so the
 * bucket is created on first use. upload returns the server's ETag, while download and stat take
 * an etag but check only that the fileId exists. create returns null unless file.saveType is
 * aliyunoss, so its callers must handle a null client.
 */
package com.lc.ibps.cloud.file.util;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.lang.UUID;

import com.aliyun.oss.ClientBuilderConfiguration;
import com.aliyun.oss.OSS;
import com.aliyun.oss.OSSClientBuilder;
import com.aliyun.oss.common.comm.Protocol;
import com.aliyun.oss.model.OSSObject;
import com.aliyun.oss.model.ObjectMetadata;
import com.aliyun.oss.model.PutObjectRequest;
import com.aliyun.oss.model.PutObjectResult;
import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.EnvUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.components.upload.constants.SaveType;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

import org.apache.commons.io.IOUtils;

public class AliyunOssUtil {
	/**配置aliyun*/
	public static OSS createSample() {
		// Uses the same three properties as create but skips both the save-type check and the
		// ClientBuilderConfiguration, so the client runs with the SDK's default settings.
		String endpoint = EnvUtil.getProperty("aliyun.oss.endpoint", "https://oss-cn-hangzhou.aliyuncs.com");
		String accessKeyId = EnvUtil.getProperty("aliyun.oss.access-key-id", "");
		String accessKeySecret = EnvUtil.getProperty("aliyun.oss.access-key-secret", "");
		return create(endpoint, accessKeyId, accessKeySecret);
	}

	private static OSS create(String endpoint, String accessKeyId, String accessKeySecret) {
		return new OSSClientBuilder().build(endpoint, accessKeyId, accessKeySecret);
	}

	public static OSS create() {
		String saveType = EnvUtil.getProperty("file.saveType", "");
		// Returns null whenever file.saveType is not exactly aliyunoss, so no client is built for
		// other stores.
		if(!SaveType.aliyunoss.name().equals(saveType)) {
			return null;
		}
		
		String endpoint = EnvUtil.getProperty("aliyun.oss.endpoint", "https://oss-cn-hangzhou.aliyuncs.com");
		String accessKeyId = EnvUtil.getProperty("aliyun.oss.access-key-id", "");
		String accessKeySecret = EnvUtil.getProperty("aliyun.oss.access-key-secret", "");
		
		ClientBuilderConfiguration conf = new ClientBuilderConfiguration();
		// Defaults when unset: 1024 pooled connections, 10000 ms socket and connect timeouts, 1000
		// ms to obtain a pooled connection, 10000 ms idle time and 3 retries on error.
		int maxConnections = EnvUtil.getProperty("aliyun.oss.max-connections", Integer.class, 1024);
		conf.setMaxConnections(maxConnections);
		
		int socketTimeout = EnvUtil.getProperty("aliyun.oss.socket-timeout-ms", Integer.class, 10000);
		conf.setSocketTimeout(socketTimeout);
		
		int connectionTimeout = EnvUtil.getProperty("aliyun.oss.connection-timeout-ms", Integer.class, 10000);
		conf.setConnectionTimeout(connectionTimeout);
		
		int connectionRequestTimeout = EnvUtil.getProperty("aliyun.oss.connection-request-timeout-ms", Integer.class, 1000);
		conf.setConnectionRequestTimeout(connectionRequestTimeout);
		
		int idleConnectionTime = EnvUtil.getProperty("aliyun.oss.idle-connection-time-ms", Integer.class, 10000);
		conf.setIdleConnectionTime(idleConnectionTime);
		
		int maxErrorRetry = EnvUtil.getProperty("aliyun.oss.max-error-retry", Integer.class, 3);
		conf.setMaxErrorRetry(maxErrorRetry);
		
		//http或https
		String protocol = EnvUtil.getProperty("aliyun.oss.protocol", "https");
		// The protocol is switched to HTTPS only when the property equals https ignoring case; any
		// other value, such as http, leaves the configuration's default protocol.
		if(Protocol.HTTPS.name().equalsIgnoreCase(protocol)) {
			conf.setProtocol(Protocol.HTTPS);
		}
		conf.setVerifySSLEnable(true);
		
		return new OSSClientBuilder().build(endpoint, accessKeyId, accessKeySecret, conf);
	}

	public static void shutdown(OSS ossClient) {
		ossClient.shutdown();
	}
	
	public static long getExpireTimeSeconds() {
		// Defaults to 600 seconds, that is ten minutes.
		return EnvUtil.getProperty("aliyun.oss.expire-time-seconds", Long.class, 600l);
	}
	
	/**
	 * @param fileName 文件名
	 * @return ObjectMetadata
	 */
	private static ObjectMetadata createUserMetadata(String fileName) {
		ObjectMetadata metadata = new ObjectMetadata();
		// The original file name travels as user metadata on the object, separate from the fileId
		// used as its key.
		metadata.addUserMetadata("filename", fileName);
		return metadata;
	}

	/**
	 * @param bucketName
	 *            桶名
	 * @return bucketName
	 */
	public static String bucket(String bucketName) {
		// For example, bucket(null) or bucket("  ") gives the aliyun.oss.bucket property, or ibps
		// if that is unset, while bucket("docs") gives docs unchanged.
		return StringUtil.isBlank(bucketName) ? EnvUtil.getProperty("aliyun.oss.bucket", "ibps") : bucketName;
	}

	/**
	 * @param ossClient 客户端
	 * @param bucketName 存储桶
	 */
	public static String makeBucketIfAbsent(OSS ossClient, String bucketName) {
		// Returns the resolved name so that callers use the same bucket that was checked or
		// created.
		bucketName = bucket(bucketName);
		boolean isExist = ossClient.doesBucketExist(bucketName);
		if (!isExist) {
			ossClient.createBucket(bucketName);
		}
		return bucketName;
	}
    
	/**
	 * @param ossClient 客户端
	 * @param bucketName 桶名
	 * @param fileId 文件ID
	 * @param filename 文件名
	 * @param stream 文件内容
	 * @return String
	 */
	public static String upload(OSS ossClient, String bucketName, String fileId, String filename, InputStream stream) {
		bucketName = makeBucketIfAbsent(ossClient, bucketName);
		// fileId becomes the object key, so a second upload with the same fileId in the same
		// bucket replaces the object. The stream is not closed here and stays owned by the caller.
		PutObjectRequest putObjectRequest = new PutObjectRequest(bucketName, fileId, stream, createUserMetadata(filename));
		PutObjectResult putObjectResult = ossClient.putObject(putObjectRequest);
		return putObjectResult.getETag();
	}

	public static String uploadByBytes(OSS ossClient, String bucketName, String fileId, String filename, byte[] data) {
		String result = null;
		ByteArrayInputStream stream = null;
		// Any failure is rethrown as BaseException, including the NullPointerException that a null
		// data array raises in the constructor. Errors from closing the stream are ignored.
		try {
			stream = new ByteArrayInputStream(data);
			result = upload(ossClient, bucketName, fileId, filename, stream);
		} catch (Exception e) {
			throw new BaseException(e);
		} finally {
			if (Objects.nonNull(stream)) {
				try {
					stream.close();
				} catch (IOException e) {
				}
			}
		}
		return result;
	}

	/**
	 * @param ossClient 客户端
	 * @param bucketName 桶名
	 * @param fileId 文件ID
	 * @param filename 文件名
	 * @param etag 服务器返回的唯一标识
	 * @return InputStream
	 */
	public static InputStream download(OSS ossClient, String bucketName, String fileId, String filename, String etag) {
		// stat runs first, so a missing object fails with BaseException REQUEST_407 before
		// getObject is called. filename and etag play no part in the lookup, and the caller must
		// close the returned stream.
		bucketName = stat(ossClient, bucketName, fileId, etag);
		OSSObject ossObject= ossClient.getObject(bucketName, fileId);
		return ossObject.getObjectContent();
	}

	/**
	 * @param ossClient 客户端
	 * @param bucketName 桶名
	 * @param fileId 文件ID
	 * @param filename 文件名
	 * @param etag 服务器返回的唯一标识
	 * @return byte[]
	 */
	public static byte[] downloadToBytes(OSS ossClient, String bucketName, String fileId, String filename, String etag) throws IOException {
		InputStream stream = null;
		byte[] datas = null;
		try {
			stream = download(ossClient, bucketName, fileId, filename, etag);
			// The whole object is buffered in memory. A BaseException from stat is unchecked and
			// passes through unchanged, while an IOException from reading is wrapped.
			datas = IOUtils.toByteArray(stream);
		} catch (IOException e) {
			throw new BaseException(e);
		} finally {
			if (Objects.nonNull(stream)) {
				try {
					stream.close();
				} catch (IOException e) {
				}
			}
		}
		return datas;
	}

	/**
	 * 根据文件ID删除文件
	 * @param ossClient 客户端
	 * @param bucketName 桶名
	 * @param fileId 文件ID
	 * @param etag 服务器返回的唯一标识
	 */
	public static void remove(OSS ossClient, String bucketName, String fileId, String etag) {
		// A missing object is not an error here, but the bucket is still created if it is absent.
		bucketName = makeBucketIfAbsent(ossClient, bucketName);
		boolean isExist = ossClient.doesObjectExist(bucketName, fileId);
		if(isExist) {
			ossClient.deleteObject(bucketName, fileId);
		}
	}

	/**
	 * @param bucketName 桶名
	 * @param fileId 文件ID
	 * @param etag 服务器返回的唯一标识
	 */
	public static String stat(OSS ossClient, String bucketName, String fileId, String etag) {
		// Returns the resolved bucket name so that download fetches from the same bucket it
		// checked.
		bucketName = makeBucketIfAbsent(ossClient, bucketName);
		boolean isExist = ossClient.doesObjectExist(bucketName, fileId);
		if(!isExist) {
			throw new BaseException(StateEnum.REQUEST_407.getCode(), StateEnum.REQUEST_407.getText());
		}
		return bucketName;
	}
	
	/**
	 * Runs one upload, download and remove in order against a single object, printing progress;
	 * any exception is printed, not thrown.
	 */
	private static void test(OSS ossClient){
		try {
			// 文件对应的存取地址
			String bucket = "ibps";
			// 上传后的文件名
			String filename = "log.txt";
			// 上传的文件的路径
			String file = "I:\\log.txt";
			
			// 下载的文件路径
			String downloadFile = "I:\\log."+ UUID.randomUUID().toString(true)+".txt";
			
			// The same fileId is the key for all three steps.
			String fileId = "1";
			
			BufferedInputStream stream = FileUtil.getInputStream(file);
			// 上传
			System.out.println("开始上传文件");
			String etag = upload(ossClient, bucket, fileId, filename, stream);
			System.out.println("完成上传文件");
			
			//下载
			System.out.println("开始下载文件");
			InputStream dataStream = download(ossClient, bucket, fileId, filename, etag);
			FileUtil.writeFromStream(dataStream, downloadFile);
			System.out.println("完成下载文件");
			
			// 删除
			System.out.println("开始删除文件");
			remove(ossClient, bucket, fileId, etag);
			System.out.println("完成删除文件");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void main(String[] args) {
		// 获取oss客户端
		OSS ossClient = create("oss-cn-shenzhen.aliyuncs.com", "", "");
		test(ossClient);
	}

}
