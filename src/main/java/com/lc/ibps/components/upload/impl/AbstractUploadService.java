/*
 * Base for the upload services: keeps the record-keeping service that subclasses reach through the
 * protected field, reads the file.duplicate setting with false as its default, and builds getFile
 * on the subclass's downloadFile by returning only that record's bytes.
 */
package com.lc.ibps.components.upload.impl;

import com.lc.ibps.api.base.file.FileInfo;
import com.lc.ibps.base.core.util.EnvUtil;
import com.lc.ibps.components.upload.service.IFileInfoPersistenceService;
import com.lc.ibps.components.upload.service.IUploadService;

public abstract class AbstractUploadService<T extends FileInfo> implements IUploadService<T> {

	protected IFileInfoPersistenceService<T> fileInfoPersistenceService;

	@Override
	public void setFileInfoPersistenceService(IFileInfoPersistenceService<T> fileInfoPersistenceService) {
		this.fileInfoPersistenceService = fileInfoPersistenceService;
	}

	/** Setting file.duplicate: a file saved again gets a copy of its own. */
	protected boolean isDuplicate() {
		return EnvUtil.getProperty("file.duplicate", Boolean.class, false);
	}

	@Override
	public byte[] getFile(String fileId) throws Exception {
		return downloadFile(fileId).getFileBytes();
	}
}
