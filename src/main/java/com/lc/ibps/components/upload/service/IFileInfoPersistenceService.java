package com.lc.ibps.components.upload.service;

import com.lc.ibps.api.base.file.FileInfo;

import java.util.Map;

/** Keeps the records of uploaded files. */
public interface IFileInfoPersistenceService<T extends FileInfo> {

	T initFileInfo();

	T save(T fileInfo, Map<String, Object> params);

	T update(T fileInfo, Map<String, Object> params);

	T getLoaclUpload(String id);

	/** True when no other record shares the stored file. */
	boolean isUnique(T fileInfo);

	void deleteInfo(String id);

	/** A finished record with that MD5, or null. */
	T getByIsFail(String md5);
}
