/*
 * Stores, copies, downloads and deletes uploaded files in Aliyun OSS, and records each file's
 * metadata through the inherited fileInfoPersistenceService. A whole-file upload reads the stream
 * into memory, computes its MD5, writes the bytes to OSS and only then saves the record with the
 * returned storage path. checkFileExists, saveFile and getFileInfo(params) share a per-user Redis
 * hash keyed by save type, current account and MD5. That hash holds the stored path and record id,
 * so an earlier existence check can supply the path that a later save reuses. Deletion removes the
 * OSS object only when the record is unique, then deletes the record.
 */
package com.lc.ibps.cloud.file.service.impl;

import com.aliyun.oss.OSS;
import com.lc.ibps.api.base.context.CurrentContext;
import com.lc.ibps.api.base.file.FileInfo;
import com.lc.ibps.base.core.encrypt.EncryptUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.MapUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.cloud.file.util.AliyunOssUtil;
import com.lc.ibps.cloud.file.util.MinioClient7Util;
import com.lc.ibps.cloud.redis.config.AppConfig;
import com.lc.ibps.cloud.redis.utils.RedisUtil;
import com.lc.ibps.components.upload.constants.SaveType;
import com.lc.ibps.components.upload.impl.AbstractUploadService;
import com.lc.ibps.components.upload.util.UploadUtil;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class UploadServiceAliyunOSSImpl<T extends FileInfo> extends AbstractUploadService<T> {

	private static final Logger logger = LoggerFactory.getLogger(UploadServiceAliyunOSSImpl.class);

	/**
	 * 保存方式
	 */
	private static final String KEY = SaveType.aliyunoss.name();
	/**
	 * Marks a record as failed while its storage write is in progress; it is reset to null once
	 * the write returns.
	 */
	private static final Short FAIL_SIGN = 1;

	/**
	 * 存储文件路径
	 */
	private static final String FILEINFO_FILEPATH = "fileInfo.filePath";
	/**
	 * 文件ID
	 */
	private static final String FILEINFO_ID = "fileInfo.id";

	/**
	 * 当前用户上下文
	 */
	private CurrentContext currentContext;

	/**
	 * Redis配置
	 */
	private AppConfig appConfig;

	/**
	 * aliyun OSS客户端
	 */
	private OSS aliyunOSSClient;

	@Autowired
	public void setCurrentContext(CurrentContext currentContext) {
		this.currentContext = currentContext;
	}

	@Autowired
	public void setAppConfig(AppConfig appConfig) {
		this.appConfig = appConfig;
	}

	@Autowired
	public void setAliyunOSSClient(OSS aliyunOSSClient) {
		this.aliyunOSSClient = aliyunOSSClient;
	}

	public String getSaveType() {
		return SaveType.aliyunoss.name();
	}

	@Override
	public T uploadFile(final InputStream is, final Map<String, Object> params) throws Exception {
		T fileInfo = fileInfoPersistenceService.initFileInfo();
		String fileMd5 = MapUtil.getString(params, "fileMd5");// 文件MD5校验码
		String originalFileName = MapUtil.getString(params, "originalFilename");// 文件原真名称
		String chunk = MapUtil.getString(params, "chunk");// 第几个文件块
		String chunkSize = MapUtil.getString(params, "chunkSize");// 文件块的大小
		// 分块上传
		if (StringUtil.isNotBlank(fileMd5) && StringUtil.isNotBlank(chunk)) {
			Map<String, String> metaList = new HashMap<String, String>();
			metaList.put(chunk, chunkSize);
			String redisKey = appConfig.getRedisKey(KEY, currentContext.getCurrentUserAccount(), fileMd5); // 获取redis对应的Key
			Boolean hasKey = RedisUtil.redisTemplate.hasKey(redisKey); // 判断是否在缓存中
			hasKey = Optional.ofNullable(hasKey).orElse(false);
			if (hasKey) {

			}
		}
		// 上传文件
		else {
			// The whole stream is buffered so its MD5 can be computed over the full content;
			// identical bytes give the same MD5 whatever the file name.
			byte[] byteArray = IOUtils.toByteArray(is);
			fileMd5 = EncryptUtil.encryptMd5(byteArray);
			fileInfo = this.getFileInfo(fileInfo, params);
			chunk = "0";
			fileInfo.setMd5(fileMd5);
			// The failure flag is set before the OSS write and cleared only after uploadByBytes
			// returns; if the write throws, the exception propagates and the save below never
			// runs.
			fileInfo.setIsFail(FAIL_SIGN);
			String filePath = AliyunOssUtil.uploadByBytes(aliyunOSSClient, "", fileInfo.getMd5(), originalFileName, byteArray); // 返回文件诶路径
			fileInfo.setIsFail(null);
			fileInfo.setFilePath(filePath);
			fileInfo = fileInfoPersistenceService.save(fileInfo, params); // 保存数据
		}
		return fileInfo;
	}

	@Override
	public void deleteFile(String[] deleteIds) throws Exception {
		// Each id is handled on its own: a missing record only logs a warning and the loop moves
		// on to the next id.
		for (int i = 0; i < deleteIds.length; i++) {
			String deleteId = deleteIds[i];
			// 根据主键ID获取实体
			T fileInfo = fileInfoPersistenceService.getLoaclUpload(deleteId);
			// 如果实体为空时
			if (BeanUtils.isEmpty(fileInfo)) {
				logger.warn("根据主键Id：{},获取不到对应的实体", deleteId);
			}
			else {
				// 是唯一
				if (fileInfoPersistenceService.isUnique(fileInfo)) {
					// The OSS object is removed only when isUnique returns true; otherwise only
					// the database record is deleted and the stored object stays.
					AliyunOssUtil.remove(aliyunOSSClient, "", fileInfo.getMd5(), fileInfo.getFilePath());
				}
				// 删除数据
				fileInfoPersistenceService.deleteInfo(deleteId);
			}
		}

	}

	@Override
	public T downloadFile(final String downloadId) throws Exception {
		// 根据ID获取实体信息
		T loaclUpload = fileInfoPersistenceService.getLoaclUpload(downloadId);
		// 如果为空时
		if (BeanUtils.isEmpty(loaclUpload)) {
			// A missing record raises an exception rather than returning null.
			throw new Exception("根据主键Id：" + downloadId + ",获取不到对应的实体");
		}
		// The whole object is read into memory and attached to the entity as its bytes.
		byte[] readByte = AliyunOssUtil.downloadToBytes(aliyunOSSClient, "", loaclUpload.getMd5(), loaclUpload.getFileName(), loaclUpload.getFilePath());
		loaclUpload.setFileBytes(readByte);
		return loaclUpload;
	}

	@Override
	public T saveFile(final Map<String, Object> params) throws Exception {
		T fileInfo = this.getFileInfo(params);
		// When isDuplicate() is true, the stored object is copied to a new OSS path before saving,
		// so the new record points at its own copy.
		if (this.isDuplicate()) {
			this.transferTo(fileInfo);
		}
		return fileInfoPersistenceService.save(fileInfo, params);
	}

	/**
	 * Returns false after caching the path and id of an existing record found by getByIsFail for
	 * this MD5. Otherwise it returns true only if stat finds the object at fileInfo's path,
	 * caching that path.
	 */
	public boolean checkFileExists(T fileInfo) throws Exception {
		T info = fileInfoPersistenceService.getByIsFail(fileInfo.getMd5()); // 获取一条记录
		String redisKey = null;
		if (BeanUtils.isNotEmpty(info)) {
			redisKey = appConfig.getRedisKey(KEY, currentContext.getCurrentUserAccount(), info.getMd5());

			RedisUtil.redisTemplate.opsForHash().put(redisKey, FILEINFO_FILEPATH, info.getFilePath());
			RedisUtil.redisTemplate.opsForHash().put(redisKey, FILEINFO_ID, info.getId());
			// The cache entry's lifetime comes from MinioClient7Util.getExpireTimeSeconds(), in
			// seconds.
			RedisUtil.redisTemplate.expire(redisKey, MinioClient7Util.getExpireTimeSeconds(), TimeUnit.SECONDS);
			return false;
		}
		try {
			// stat throws when the object cannot be read, and any such exception makes the method
			// return false without touching Redis.
			AliyunOssUtil.stat(aliyunOSSClient, "", fileInfo.getMd5(), fileInfo.getFilePath()); // 获取文件具体的元数据
			// 说明元数据存在
			redisKey = appConfig.getRedisKey(KEY, currentContext.getCurrentUserAccount(), fileInfo.getMd5());
			RedisUtil.redisTemplate.opsForHash().put(redisKey, FILEINFO_FILEPATH, fileInfo.getFilePath());
			RedisUtil.redisTemplate.expire(redisKey, MinioClient7Util.getExpireTimeSeconds(), TimeUnit.SECONDS);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public boolean checkChunk(Map<String, Object> params) throws Exception {
		return false;
	}

	@Override
	public T mergeChunks(Map<String, Object> params) throws Exception {
		return null;
	}

	private T getFileInfo(T fileInfo, final Map<String, Object> params) throws Exception {
		return UploadUtil.getFileInfo(fileInfo, params);
	}

	/**
	 * Builds a fresh entity, presets its path from the Redis hash entry for this user and MD5 when
	 * one is cached, then fills the rest from params.
	 */
	private T getFileInfo(final Map<String, Object> params) throws Exception {
		String fileMd5 = (String) params.get("fileMd5"); // 文件MD5码
		T fileInfo = fileInfoPersistenceService.initFileInfo();
		// 缓存好的Key
		String redisKey = appConfig.getRedisKey(KEY, currentContext.getCurrentUserAccount(), fileMd5);
		Object filePath = RedisUtil.redisTemplate.opsForHash().get(redisKey, FILEINFO_FILEPATH); // 文件的存储路径
		if (BeanUtils.isNotEmpty(filePath)) {
			fileInfo.setFilePath(filePath.toString());
		}
		return getFileInfo(fileInfo, params);
	}

	/**
	 * 上传的文件真实拷贝
	 * 
	 * @param fileInfo
	 * @throws Exception
	 */
	private void transferTo(final FileInfo fileInfo) throws Exception {
		// Copies by streaming the stored object down and uploading it again; the entity's path is
		// replaced with the new object's path.
		InputStream readed = AliyunOssUtil.download(aliyunOSSClient, "", fileInfo.getMd5(), fileInfo.getFileName(), fileInfo.getFilePath());
		String filePath = AliyunOssUtil.upload(aliyunOSSClient, "", fileInfo.getMd5(), fileInfo.getFileName(), readed);
		fileInfo.setFilePath(filePath);
	}

}
