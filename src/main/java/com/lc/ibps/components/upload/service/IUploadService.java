package com.lc.ibps.components.upload.service;

import com.lc.ibps.api.base.file.FileInfo;

import java.io.InputStream;
import java.util.Map;

public interface IUploadService<T extends FileInfo> {

	void setFileInfoPersistenceService(IFileInfoPersistenceService<T> fileInfoPersistenceService);

	/** Stores the bytes, whole or as one chunk (params fileMd5, chunk, chunkSize), and saves the record. */
	T uploadFile(InputStream is, Map<String, Object> params) throws Exception;

	/** Saves a record for a file already stored (found by checkFileExists). */
	T saveFile(Map<String, Object> params) throws Exception;

	void deleteFile(String[] deleteIds) throws Exception;

	/** The record with its bytes. */
	T downloadFile(String downloadId) throws Exception;

	byte[] getFile(String fileId) throws Exception;

	/** False when the chunk is already stored with the same size. */
	boolean checkChunk(Map<String, Object> params) throws Exception;

	T mergeChunks(Map<String, Object> params) throws Exception;
}
