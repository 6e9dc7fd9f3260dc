/*
 * Record of one uploaded file, read and written through accessors. The storage path and MD5 locate
 * the stored content. The byte array carries content only when a download fills it.
 */
package com.lc.ibps.api.base.file;

import java.util.Date;

/**
 * 上传文件的记录信息。
 */
public interface FileInfo {

	String getId();

	void setId(String id);

	String getFileName();

	void setFileName(String fileName);

	String getExt();

	void setExt(String ext);

	Long getTotalBytes();

	void setTotalBytes(Long totalBytes);

	String getFilePath();

	void setFilePath(String filePath);

	String getMd5();

	void setMd5(String md5);

	Short getIsFail();

	void setIsFail(Short isFail);

	void setCreator(String creator);

	void setCreateTime(Date createTime);

	byte[] getFileBytes();

	void setFileBytes(byte[] fileBytes);
}
