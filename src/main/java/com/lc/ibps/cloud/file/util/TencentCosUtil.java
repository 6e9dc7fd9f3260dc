/*
 * Wraps the Tencent COS SDK to store, read, check and delete objects, each keyed by a file id
 * inside a bucket. Clients are built from environment properties. create() returns null unless
 * file.saveType is tencentcos. Upload, stat and remove each resolve the bucket through bucket()
 * and create it if it is absent, so callers may pass a blank bucket name. Download goes through
 * stat, so a missing object fails before any read. The byte-array variants wrap the stream methods
 * and close the stream they open.
 */
package com.lc.ibps.cloud.file.util;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.lang.UUID;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.EnvUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.components.upload.constants.SaveType;
import com.qcloud.cos.COSClient;
import com.qcloud.cos.ClientConfig;
import com.qcloud.cos.auth.BasicCOSCredentials;
import com.qcloud.cos.auth.COSCredentials;
import com.qcloud.cos.http.HttpProtocol;
import com.qcloud.cos.model.COSObject;
import com.qcloud.cos.model.ObjectMetadata;
import com.qcloud.cos.model.PutObjectRequest;
import com.qcloud.cos.model.PutObjectResult;
import com.qcloud.cos.region.Region;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

import org.apache.commons.io.IOUtils;

/**
 * 腾讯云存储 API
 * 1.获取客户端
 * 2.上传文件
 * 3.下载文件
 * 4.移除文件
 * 5.目录检查
 */
public class TencentCosUtil {

	/**
	 * Reads the access key id and secret, each defaulting to empty. It builds the client through
	 * the private create, which ignores file.saveType, so this never returns null.
	 */
	public static COSClient createSample() {
		String accessKeyId = EnvUtil.getProperty("tencent.cos.access-key-id", "");
		String accessKeySecret = EnvUtil.getProperty("tencent.cos.access-key-secret", "");
		return create(accessKeyId, accessKeySecret);
	}

	/**
	 * Unlike create(), the region and protocol are fixed here and no timeouts or retry count are
	 * set.
	 */
	private static COSClient create(String accessKeyId, String accessKeySecret) {
		// 1 初始化用户身份信息（secretId, secretKey）。
		COSCredentials cred = new BasicCOSCredentials(accessKeyId, accessKeySecret);
		// 2 设置 bucket 的区域
		Region region = new Region("ap-guangzhou");
		ClientConfig clientConfig = new ClientConfig(region);
		// 这里建议设置使用 https 协议
		clientConfig.setHttpProtocol(HttpProtocol.https);
		// 3 生成 cos 客户端。
		return new COSClient(cred, clientConfig);
	}

	public static COSClient create() {
		String saveType = EnvUtil.getProperty("file.saveType", "");
		// A null result means COS storage is not enabled, so callers must check for it before use.
		if (!SaveType.tencentcos.name().equals(saveType)) {
			return null;
		}
		String accessKeyId = EnvUtil.getProperty("tencent.cos.access-key-id", "");
		String accessKeySecret = EnvUtil.getProperty("tencent.cos.access-key-secret", "");
		String regionName = EnvUtil.getProperty("tencent.cos.region", "ap-guangzhou");
		String protocol = EnvUtil.getProperty("tencent.cos.protocol", "https");

		// 1 初始化用户身份信息（secretId, secretKey）。
		COSCredentials cred = new BasicCOSCredentials(accessKeyId, accessKeySecret);
		// 2 设置 bucket 的区域
		Region region = new Region(regionName);
		ClientConfig conf = new ClientConfig(region);
		// 协议由配置决定，默认 https
		conf.setHttpProtocol(HttpProtocol.valueOf(protocol));

		// Both timeouts are in milliseconds and default to 10000. The retry count below defaults
		// to 3.
		int connectionTimeout = EnvUtil.getProperty("tencent.cos.connection-timeout-ms", Integer.class, 10000);
		conf.setConnectionTimeout(connectionTimeout);

		int socketTimeout = EnvUtil.getProperty("tencent.cos.socket-timeout-ms", Integer.class, 10000);
		conf.setSocketTimeout(socketTimeout);

		int maxErrorRetry = EnvUtil.getProperty("tencent.cos.max-error-retry", Integer.class, 3);
		conf.setMaxErrorRetry(maxErrorRetry);

		// 3 生成 cos 客户端。
		return new COSClient(cred, conf);
	}

	/**
	 * 关闭服务连接
	 * @param cosClient
	 * @throws IOException
	 */
	public static void shutdown(COSClient cosClient) throws IOException {
		cosClient.shutdown();
	}

	/**
	 * 获取凭证过期时间(秒)
	 *
	 * @return expireTime
	 */
	public static long getExpireTimeSeconds() {
		// When the property is unset this is 10 * 60 = 600 seconds.
		return EnvUtil.getProperty("tencent.cos.expire-time-seconds", Long.class, 10 * 60L);
	}

	private static ObjectMetadata createUserMetadata(String fileName) {
		//设置自定义的用户元数据
		ObjectMetadata metadata = new ObjectMetadata();
		// The original name is kept as user metadata under the key "filename". The object key
		// itself is the file id.
		metadata.addUserMetadata("filename", fileName);
		return metadata;
	}

	public static String bucket(String bucket){
		// A blank argument falls back to tencent.cos.bucket and then to "ibps". For example,
		// bucket(null) with no property set gives "ibps".
		return StringUtil.isBlank(bucket)?EnvUtil.getProperty("tencent.cos.bucket","ibps"):bucket;
	}

	public static String makeBucketIfAbsent(COSClient cosClient, String bucket) {
		bucket = bucket(bucket);
		boolean isExist = cosClient.doesBucketExist(bucket);
		if (!isExist) {
			cosClient.createBucket(bucket);
		}
		// The resolved name is returned so the request that follows targets the bucket that was
		// checked.
		return bucket;
	}

	public static String upload(COSClient cosClient, String bucket, String fileId, String filename, InputStream stream) {
		bucket = makeBucketIfAbsent(cosClient, bucket);
		// The stream is passed to the SDK and is not closed here, so the caller still owns it.
		PutObjectRequest putObjectRequest = new PutObjectRequest(bucket, fileId, stream, createUserMetadata(filename));
		PutObjectResult putObjectResult = cosClient.putObject(putObjectRequest);
		return putObjectResult.getETag();
	}

	public static String uploadByBytes(COSClient cosClient, String bucket, String fileId, String filename, byte[] data) {
		String result = null;
		ByteArrayInputStream stream = null;
		try {
			stream = new ByteArrayInputStream(data);
			result = upload(cosClient, bucket, fileId, filename, stream);
		} catch (Exception e) {
			// Any failure is rethrown as BaseException, including SDK runtime exceptions.
			throw new BaseException(e);
		} finally {
			if (Objects.nonNull(stream)) {
				try {
					// A failed close is ignored because the upload result is already fixed by
					// then.
					stream.close();
				} catch (IOException e) {
				}
			}
		}
		return result;
	}

	public static InputStream download(COSClient cosClient, String bucket, String fileId, String filename, String etag) {
		// stat resolves the bucket and throws REQUEST_407 if fileId is absent. filename and etag
		// do not change which object is fetched.
		bucket = stat(cosClient, bucket, fileId, etag);
		COSObject cosObject = cosClient.getObject(bucket, fileId);
		// The caller must close the returned content stream.
		return cosObject.getObjectContent();
	}

	public static byte[] downloadToBytes(COSClient cosClient, String bucket, String fileId, String filename, String etag) throws IOException {
		InputStream stream = null;
		byte[] datas = null;
		try {
			stream = download(cosClient, bucket, fileId, filename, etag);
			// The whole object is read into memory.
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


	public static void remove(COSClient cosClient, String bucket, String fileId, String etag) {
		// The bucket is created if absent even when deleting. A missing object is a silent no-op.
		bucket = makeBucketIfAbsent(cosClient, bucket);
		boolean isExist = cosClient.doesObjectExist(bucket, fileId);
		if (isExist) {
			cosClient.deleteObject(bucket, fileId);
		}
	}

	public static String stat(COSClient cosClient, String bucket, String fileId, String etag) {
		bucket = makeBucketIfAbsent(cosClient, bucket);
		boolean isExist = cosClient.doesObjectExist(bucket, fileId);
		if (!isExist) {
			// An absent object is reported with the REQUEST_407 code and text.
			throw new BaseException(StateEnum.REQUEST_407.getCode(), StateEnum.REQUEST_407.getText());
		}
		return bucket;
	}


	/**
	 * Runs an upload, download and delete round trip for file id "1". The downloaded copy goes to
	 * a new name with a random UUID suffix. Exceptions are printed, not rethrown.
	 */
	private static void test(COSClient cosClient) {
		try {
			String bucket = "your-bucket-appid";
			String filename = "log.txt";

			String file = "I:\\log.txt";
			String downloadFile = "I:\\log." + UUID.randomUUID().toString(true) + ".txt";

			String fileId = "1";
			BufferedInputStream stream = FileUtil.getInputStream(file);

			System.out.println("开始上传文件");
			String etag = upload(cosClient, bucket, fileId, filename, stream);
			System.out.println("完成上传文件，Etag=" + etag);

			System.out.println("开始下载文件");
			InputStream dataStream = download(cosClient, bucket, fileId, filename, etag);

			FileUtil.writeFromStream(dataStream, downloadFile);
			System.out.println("完成下载文件");

			System.out.println("开始删除文件");
			remove(cosClient, bucket, fileId, etag);
			System.out.println("完成删除文件");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 简单测试上传，下载，删除等操作
	 * @param args
	 */
	public static void main(String[] args) {
		// Empty credentials go through the fixed-region private create.
		COSClient cosClient = TencentCosUtil.create("", "");
		test(cosClient);
	}
}
