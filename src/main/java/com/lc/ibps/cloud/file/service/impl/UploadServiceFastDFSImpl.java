/*
 * Stores uploaded files in FastDFS, either whole or as chunks appended to one appender file, and
 * keeps file records through the inherited fileInfoPersistenceService. A per-user Redis hash,
 * keyed by save type, current account and MD5, ties a chunked upload together. The first chunk
 * creates the appender file, saves the record and caches its path and id. Later chunks append to
 * the cached path, checkChunk compares stored chunk metadata, and mergeChunks reloads the id to
 * update the record. checkFileExists and saveFile reuse the same cache, and deletion removes the
 * stored file only for a unique record.
 */
package com.lc.ibps.cloud.file.service.impl;

import com.lc.ibps.api.base.context.CurrentContext;
import com.lc.ibps.api.base.file.FileInfo;
import com.lc.ibps.base.core.encrypt.EncryptUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.FileUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.cloud.fastdfs.client.FastDFSClient;
import com.lc.ibps.cloud.fastdfs.config.FastDFSConfig;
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

@SuppressWarnings({ "hiding", "unchecked" })
public class UploadServiceFastDFSImpl<T extends FileInfo> extends AbstractUploadService<T> {

	private static final Logger logger = LoggerFactory.getLogger(UploadServiceFastDFSImpl.class);

	/**
	 * 保存方式
	 */
	private static final String KEY = SaveType.fastdfs.name();

	// Marks a record as failed while the FastDFS write is in progress; it is reset to null once
	// the write returns.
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
	 * fastDFS客户端
	 */
	private FastDFSClient fastDFSClient;

	/**
	 * fastDFS相关配置
	 */
	private FastDFSConfig fastDFSConfig;

	@Autowired
	public void setCurrentContext(CurrentContext currentContext) {
		this.currentContext = currentContext;
	}

	@Autowired
	public void setAppConfig(AppConfig appConfig) {
		this.appConfig = appConfig;
	}

	@Autowired
	public void setFastDFSClient(FastDFSClient fastDFSClient) {
		this.fastDFSClient = fastDFSClient;
	}

	@Autowired
	public void setFastDFSConfig(FastDFSConfig fastDFSConfig) {
		this.fastDFSConfig = fastDFSConfig;
	}

	public String getSaveType() {
		return SaveType.fastdfs.name();
	}

	@Override
	public T uploadFile(final InputStream is, final Map<String, Object> params) throws Exception {
		T fileInfo = fileInfoPersistenceService.initFileInfo();
		String fileMd5 = (String) params.get("fileMd5");// 文件MD5校验码
		String chunk = (String) params.get("chunk");// 第几个文件块
		String chunkSize = (String) params.get("chunkSize");// 文件块的大小
		// originalFilename must be present: a missing value throws NullPointerException before
		// anything is stored.
		String fileExt = FileUtil.getFileExt(params.get("originalFilename").toString());// 获取文件后缀名
		byte[] byteArray = IOUtils.toByteArray(is);
		Map<String, String> metaList = new HashMap<>();
		// Metadata maps the chunk index to its size, e.g. chunk "2" of 524288 bytes gives {"2":
		// "524288"}; checkChunk later compares against these entries.
		metaList.put(chunk, chunkSize);
		// 分块上传
		if (StringUtil.isNotBlank(fileMd5) && StringUtil.isNotBlank(chunk)) {
			String redisKey = appConfig.getRedisKey(KEY, currentContext.getCurrentUserAccount(), fileMd5); // 获取redis对应的Key
			Boolean hasKey = RedisUtil.redisTemplate.hasKey(redisKey); // 判断是否在缓存中
			hasKey = Optional.ofNullable(hasKey).orElse(false);
			// A cached key means an earlier chunk already created the appender file, so this
			// chunk's bytes go to appendFile on the cached path, with no new record. A missing
			// path entry becomes an empty string.
			if (hasKey) {
				Object fpObj = RedisUtil.redisTemplate.opsForHash().get(redisKey, FILEINFO_FILEPATH); // 文件的存储路径
				fpObj = Optional.ofNullable(fpObj).orElse("");
				String filePath = fpObj.toString();
				// 分块上传
				fastDFSClient.appendFile(filePath, byteArray);
				// 设置分块的数据
				fastDFSClient.setMetadata(filePath, metaList);
			} else {
				// First chunk: an appender file is created and the record saved, then its path and
				// id are cached under the key. The entry expires after
				// fastDFSConfig.getExpireTime() seconds, so later chunks must arrive before then
				// to find it.
				fileInfo.setIsFail(FAIL_SIGN);
				String filePath = fastDFSClient.uploadAppenderFile(byteArray, fileExt, metaList); // 返回文件诶路径
				fileInfo.setIsFail(null);
				fileInfo.setFilePath(filePath);
				fileInfo = fileInfoPersistenceService.save(fileInfo, params); // 保存数据
				RedisUtil.redisTemplate.opsForHash().put(redisKey, FILEINFO_FILEPATH, filePath);
				RedisUtil.redisTemplate.opsForHash().put(redisKey, FILEINFO_ID, fileInfo.getId());
				RedisUtil.redisTemplate.expire(redisKey, fastDFSConfig.getExpireTime(), TimeUnit.SECONDS);
			}

		}
		// 直接上传文件
		else {
			// Whole-file upload: the MD5 is recomputed from the bytes, replacing any value from
			// params, and the record is saved only after uploadFile returns a path.
			fileInfo = this.getFileInfo(fileInfo, params);
			fileMd5 = EncryptUtil.encryptMd5(byteArray);
			chunk = "0";
			fileInfo.setMd5(fileMd5);
			fileInfo.setIsFail(FAIL_SIGN);
			String filePath = fastDFSClient.uploadFile(byteArray, fileExt); // 返回文件诶路径
			fileInfo.setIsFail(null);
			fileInfo.setFilePath(filePath);
			fileInfo = fileInfoPersistenceService.save(fileInfo, params); // 保存数据
		}
		return fileInfo;
	}

	@Override
	public void deleteFile(final String[] deleteIds) throws Exception {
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
					// The FastDFS file is deleted only when isUnique returns true; the record
					// itself is deleted in either case.
					fastDFSClient.deleteFile(fileInfo.getFilePath());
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
			throw new Exception("根据主键Id：" + downloadId + ",获取不到对应的实体");
		}
		// The whole file is downloaded into memory and attached to the entity.
		byte[] readByte = fastDFSClient.downloadFile(loaclUpload.getFilePath());
		loaclUpload.setFileBytes(readByte);
		return loaclUpload;
	}

	@Override
	public T saveFile(final Map<String, Object> params) throws Exception {
		T fileInfo = this.getFileInfo(params);
		// When isDuplicate() is true, the stored file is copied to a new FastDFS path before
		// saving, so the record refers to its own copy.
		if (this.isDuplicate()) {
			this.transferTo(fileInfo);
		}
		return fileInfoPersistenceService.save(fileInfo, params);
	}

	// Returns false after caching path and id of a record found by getByIsFail for this MD5.
	// Otherwise it returns true only when FastDFS returns info for fileInfo's path.
	public boolean checkFileExists(T fileInfo) throws Exception {
		T info = fileInfoPersistenceService.getByIsFail(fileInfo.getMd5()); // 获取一条记录
		String redisKey = null;
		if (BeanUtils.isNotEmpty(info)) {
			redisKey = appConfig.getRedisKey(KEY, currentContext.getCurrentUserAccount(), info.getMd5());
			RedisUtil.redisTemplate.opsForHash().put(redisKey, FILEINFO_FILEPATH, info.getFilePath());
			RedisUtil.redisTemplate.opsForHash().put(redisKey, FILEINFO_ID, info.getId());
			RedisUtil.redisTemplate.expire(redisKey, fastDFSConfig.getExpireTime(), TimeUnit.SECONDS);
			return false;
		}
		if (BeanUtils.isNotEmpty(fastDFSClient.getFileInfo(fileInfo.getFilePath()))) {
			redisKey = appConfig.getRedisKey(KEY, currentContext.getCurrentUserAccount(), fileInfo.getMd5());
			RedisUtil.redisTemplate.opsForHash().put(redisKey, FILEINFO_FILEPATH, fileInfo.getFilePath());
			RedisUtil.redisTemplate.expire(redisKey, fastDFSConfig.getExpireTime(), TimeUnit.SECONDS);
			return true;
		}
		return false;
	}

	@Override
	public boolean checkChunk(Map<String, Object> params) throws Exception {
		// Returns false only when the cached file's metadata already holds this chunk index with
		// exactly this size. For example, stored {"2": "524288"} with chunk "2" and size "524288"
		// gives false, while size "100" or no cached key gives true.
		String fileMd5 = (String) params.get("fileMd5"); // 文件MD5码
		String chunk = (String) params.get("chunk");// 第几个文件块
		String chunkSize = (String) params.get("chunkSize");// 文件块的大小
		String redisKey = appConfig.getRedisKey(KEY, currentContext.getCurrentUserAccount(), fileMd5);
		Boolean hasKey = RedisUtil.redisTemplate.hasKey(redisKey); // 判断是否在缓存中
		hasKey = Optional.ofNullable(hasKey).orElse(false);
		if (hasKey) {
			Object fpObj = RedisUtil.redisTemplate.opsForHash().get(redisKey, FILEINFO_FILEPATH); // 文件的存储路径
			fpObj = Optional.ofNullable(fpObj).orElse("");
			String filePath = fpObj.toString();
			// 获取文件的元数据
			Map<String, String> metadata = fastDFSClient.getFileMetadata(filePath);
			// 已经存在文件块
			if (BeanUtils.isNotEmpty(metadata) && StringUtil.isNotEmpty(metadata.get(chunk)) && chunkSize.equals(metadata.get(chunk))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 合并文件
	 */
	@Override
	public T mergeChunks(Map<String, Object> params) throws Exception {
		// Finishes a chunked upload: the record id cached by the first chunk is reloaded and the
		// record updated with the failure flag cleared. With no cached id, the built entity is
		// returned unsaved.
		String fileMd5 = (String) params.get("fileMd5"); // 文件MD5码
		String redisKey = appConfig.getRedisKey(KEY, currentContext.getCurrentUserAccount(), fileMd5);
		Object fidObj = RedisUtil.redisTemplate.opsForHash().get(redisKey, FILEINFO_ID); // 文件唯一主键
		fidObj = Optional.ofNullable(fidObj).orElse("");
		String id = fidObj.toString();
		T fileInfo = this.getFileInfo(params);
		if (StringUtil.isNotEmpty(id)) {
			fileInfo.setId(id);
			fileInfo.setIsFail(null);
			return fileInfoPersistenceService.update(fileInfo, params);
		}
		return fileInfo;
	}

	private T getFileInfo(T fileInfo, final Map<String, Object> params) throws Exception {
		return UploadUtil.getFileInfo(fileInfo, params);
	}

	// Builds a fresh entity, presets its path from the Redis hash entry for this user and MD5 when
	// one is cached, then fills the rest from params.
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
	 * 上传的文件复制
	 * 
	 * @param fileInfo
	 * @throws Exception
	 */
	private void transferTo(final FileInfo fileInfo) throws Exception {
		// Copies by downloading the whole file and uploading the bytes again with the entity's
		// extension and no metadata; the entity's path becomes the new file's path.
		byte[] readByte = fastDFSClient.downloadFile(fileInfo.getFilePath());
		String filePath = fastDFSClient.uploadFile(readByte, fileInfo.getExt(), null);
		fileInfo.setFilePath(filePath);
	}

}
