/*
 * Stores uploaded files in Tencent COS through TencentCosUtil, passing the content MD5 with each
 * call, and keeps file records through the inherited fileInfoPersistenceService. A whole upload
 * reads the stream into memory, hashes it, uploads the bytes and saves a record holding the
 * returned path. Download and delete look the record up by id, then call TencentCosUtil with its
 * MD5 and path. checkFileExists and saveFile share a Redis hash whose key is built from KEY, the
 * current user account and the MD5. The check writes the path there with an expiry and saveFile
 * reads it back, so a save finds a cached path only when a check for the same user and MD5 ran
 * within that expiry.
 */
package com.lc.ibps.cloud.file.service.impl;

import com.lc.ibps.api.base.context.CurrentContext;
import com.lc.ibps.api.base.file.FileInfo;
import com.lc.ibps.base.core.encrypt.EncryptUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.MapUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.cloud.file.util.MinioClient7Util;
import com.lc.ibps.cloud.file.util.TencentCosUtil;
import com.lc.ibps.cloud.redis.config.AppConfig;
import com.lc.ibps.cloud.redis.utils.RedisUtil;
import com.lc.ibps.components.upload.constants.SaveType;
import com.lc.ibps.components.upload.impl.AbstractUploadService;
import com.lc.ibps.components.upload.util.UploadUtil;
import com.qcloud.cos.COSClient;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 腾讯云对象存储服务实现
 * 
 */
public class UploadServiceTencentCOSImpl<T extends FileInfo> extends AbstractUploadService<T> {
	private static final Logger logger = LoggerFactory.getLogger(UploadServiceTencentCOSImpl.class);

	/**
	 * Passed as the first part of every Redis key built in this class, together with the current
	 * user account and the file MD5.
	 */
	private static final String KEY = SaveType.tencentcos.name();

	private static final Short FAIL_SIGN = 1;

	/**
	 * Field names inside that Redis hash: the path field is written by checkFileExists and read by
	 * getFileInfo(Map), while the id field is only written in this class.
	 */
	private static final String FILEINFO_FILEPATH = "fileInfo.filePath";
	private static final String FILEINFO_ID = "fileInfo.id";
	
	private CurrentContext currentContext;

	private AppConfig appConfig;

	@Autowired
	public void setCurrentContext(CurrentContext currentContext) {
		this.currentContext = currentContext;
	}


	@Autowired
	public void setAppConfig(AppConfig appConfig) {
		this.appConfig = appConfig;
	}


	private COSClient tencentCOSClient;

	@Autowired
	public void setTencentCOSClient(COSClient tencentCOSClient) {
		this.tencentCOSClient = tencentCOSClient;
	}

	public String getSaveType() {
		return SaveType.tencentcos.name();
	}

	@Override
	public T uploadFile(InputStream is, Map<String, Object> params)throws Exception {
		T fileInfo = fileInfoPersistenceService.initFileInfo();
		String fileMd5 = MapUtil.getString(params, "fileMd5");
		String originalFileName = MapUtil.getString(params, "originalFilename");
		String chunk = MapUtil.getString(params, "chunk");
		String chunkSize = MapUtil.getString(params, "chunkSize");

		// 分块上传时只检查redis记录，不上传；否则整体上传
		if (StringUtil.isNotBlank(fileMd5) && StringUtil.isNotBlank(chunk)) {
			Map<String, String> metaList = new HashMap<>();
			metaList.put(chunk, chunkSize);

			String redisKey = appConfig.getRedisKey(KEY, currentContext.getCurrentUserAccount(), fileMd5);
			Boolean hasKey = RedisUtil.redisTemplate.hasKey(redisKey);
			hasKey = Optional.ofNullable(hasKey).orElse(false);
			if(hasKey) {
			}
		} else {
			// The whole stream is held in memory, and its MD5 replaces any fileMd5 sent in params,
			// so the record in this branch always uses the hash of the bytes actually received.
			byte[] byteArray = IOUtils.toByteArray(is);
			fileMd5 = EncryptUtil.encryptMd5(byteArray);
			fileInfo = getFileInfo(fileInfo, params);
			chunk= "0";
			fileInfo.setMd5(fileMd5);
			// isFail is set to FAIL_SIGN before the upload and cleared after it returns; if
			// uploadByBytes throws, save is never reached, so no record is written for a failed
			// upload.
			fileInfo.setIsFail(FAIL_SIGN);
			String filePath = TencentCosUtil.uploadByBytes(tencentCOSClient, "", fileInfo.getMd5(), originalFileName, byteArray);
			fileInfo.setIsFail(null);
			fileInfo.setFilePath(filePath);
			fileInfo = fileInfoPersistenceService.save(fileInfo, params);
		}
		return fileInfo;
	}

	@Override
	public void deleteFile(String[] deleteIds)throws Exception {
		for (int i = 0; i < deleteIds.length; i++) {
			String deleteId = deleteIds[i];
			// 根据主键Id，查询文件记录，获取存储该文件后情况信息
			T fileInfo = fileInfoPersistenceService.getLoaclUpload(deleteId);
			// A missing id is only logged, so the loop goes on with the remaining ids.
			if (BeanUtils.isEmpty(fileInfo)) {
				logger.warn("根据主键Id：{},获取不到对应的实体", deleteId);
			} else {
				// An existing record is always deleted, but the stored object is removed only when
				// isUnique returns true for that record.
				if (fileInfoPersistenceService.isUnique(fileInfo)) {
					TencentCosUtil.remove(tencentCOSClient, "", fileInfo.getMd5(), fileInfo.getFilePath());
				}
				fileInfoPersistenceService.deleteInfo(deleteId);
			}
		}
	}

	@Override
	public T downloadFile(String downloadId)throws Exception {
		T loaclUpload = fileInfoPersistenceService.getLoaclUpload(downloadId);
		if (BeanUtils.isEmpty(loaclUpload)) {
			throw new Exception("根据主键Id：" + downloadId + ",获取不到对应的实体");
		}
		// The whole object is read into a byte array and attached to the record, so a large file
		// is held in memory in full.
		byte[] readByte = TencentCosUtil.downloadToBytes(tencentCOSClient, "", loaclUpload.getMd5(), loaclUpload.getFileName(), loaclUpload.getFilePath());
		loaclUpload.setFileBytes(readByte);
		return loaclUpload;
	}

	@Override
	public T saveFile(Map<String, Object> params)throws Exception {
		T fileInfo = getFileInfo(params);
		// When isDuplicate reports a duplicate, the stored object is copied, so the new record
		// points at the path of the copy rather than at the path taken from Redis.
		if (isDuplicate()) {
			transferTo(fileInfo);
		}
		return fileInfoPersistenceService.save(fileInfo, params);
	}

	/**
	 * Returns false when getByIsFail finds a record for the MD5, after caching that record's path
	 * and id. Otherwise it returns true only if TencentCosUtil.stat succeeds for the given path,
	 * caching that path, and returns false on any exception. Both cache writes take their expiry
	 * from MinioClient7Util.getExpireTimeSeconds.
	 */
	public boolean checkFileExists(T fileInfo)throws Exception {
		T info = fileInfoPersistenceService.getByIsFail(fileInfo.getMd5());
		String redisKey = null;
		if(BeanUtils.isNotEmpty(info)) {
			redisKey = appConfig.getRedisKey(KEY, currentContext.getCurrentUserAccount(), info.getMd5());
			RedisUtil.redisTemplate.opsForHash().put(redisKey, FILEINFO_FILEPATH, info.getFilePath());
			RedisUtil.redisTemplate.opsForHash().put(redisKey, FILEINFO_ID, info.getId());
			RedisUtil.redisTemplate.expire(redisKey, MinioClient7Util.getExpireTimeSeconds(), TimeUnit.SECONDS);
			return false;
		}

		try {
			TencentCosUtil.stat(tencentCOSClient, "", fileInfo.getMd5(), fileInfo.getFilePath());
			redisKey = appConfig.getRedisKey(KEY, currentContext.getCurrentUserAccount(), fileInfo.getMd5());
			RedisUtil.redisTemplate.opsForHash().put(redisKey, FILEINFO_FILEPATH, fileInfo.getFilePath());
			RedisUtil.redisTemplate.expire(redisKey, MinioClient7Util.getExpireTimeSeconds(), TimeUnit.SECONDS);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public boolean checkChunk(Map<String, Object> params)throws Exception {
		return false;
	}

	@Override
	public T mergeChunks(Map<String, Object> params)throws Exception {
		return null;
	}
	
	private T getFileInfo(T fileInfo, Map<String, Object> params) throws Exception {
		return UploadUtil.getFileInfo(fileInfo, params);
	}
	
	private T getFileInfo(Map<String, Object> params) throws Exception {
		// The cast throws ClassCastException if fileMd5 was put into params as anything but a
		// String.
		String fileMd5 = (String) params.get("fileMd5");
		T fileInfo = fileInfoPersistenceService.initFileInfo();
		// 从redis中获取filePath
		String redisKey = appConfig.getRedisKey(KEY, currentContext.getCurrentUserAccount(), fileMd5);
		Object filePath = RedisUtil.redisTemplate.opsForHash().get(redisKey, FILEINFO_FILEPATH);
		// Without a cached path, filePath is left to whatever UploadUtil.getFileInfo fills in from
		// params.
		if (BeanUtils.isNotEmpty(filePath)) {
			fileInfo.setFilePath(filePath.toString());
		}
		return getFileInfo(fileInfo, params);
	}
	
	private void transferTo(FileInfo fileInfo)throws Exception {
		// Streams the object down and uploads it again under the same MD5 and file name, then
		// replaces filePath with the value the second upload returns.
		InputStream readed = TencentCosUtil.download(tencentCOSClient, "", fileInfo.getMd5(), fileInfo.getFileName(), fileInfo.getFilePath());
		String filePath = TencentCosUtil.upload(tencentCOSClient, "", fileInfo.getMd5(), fileInfo.getFileName(), readed);
		fileInfo.setFilePath(filePath);
	}
	
}
