/*
 * A row of FILE_ATTACHMENT as a plain bean. AttachmentRepository fills its properties by matching
 * column aliases to property names, and Attachment writes them back in a fixed column order.
 */
package com.lc.ibps.common.file.persistence.entity;

import com.lc.ibps.api.base.file.FileInfo;

import java.io.Serializable;
import java.util.Date;

/** A row of FILE_ATTACHMENT; fileBytes is carried, not kept. */
public class AttachmentPo implements FileInfo, Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String fileName;
	private String ext;
	private Long totalBytes;
	/**
	 * For the MinIO store this holds the ETag returned by the upload; isUnique compares rows on
	 * it.
	 */
	private String filePath;
	/**
	 * Used as the object key in the store and to find an earlier finished upload of the same
	 * content.
	 */
	private String md5;
	/**
	 * Null on a finished record; set to 1 only while the MinIO service stores the bytes.
	 * getByIsFail selects only rows where it is null.
	 */
	private Short isFail;
	private String creator;
	private Date createTime;
	/**
	 * Transient, so it is left out of Java serialization; downloadFile fills it with the object's
	 * content.
	 */
	private transient byte[] fileBytes;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getExt() {
		return ext;
	}

	public void setExt(String ext) {
		this.ext = ext;
	}

	public Long getTotalBytes() {
		return totalBytes;
	}

	public void setTotalBytes(Long totalBytes) {
		this.totalBytes = totalBytes;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public Short getIsFail() {
		return isFail;
	}

	public void setIsFail(Short isFail) {
		this.isFail = isFail;
	}

	public String getCreator() {
		return creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public byte[] getFileBytes() {
		return fileBytes;
	}

	public void setFileBytes(byte[] fileBytes) {
		this.fileBytes = fileBytes;
	}
}
