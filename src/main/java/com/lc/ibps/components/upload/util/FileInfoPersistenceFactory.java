/*
 * Looks up the record-keeping service in the application context, either by its interface type or
 * by a bean id, and casts it to the caller's record type; the compiler cannot check that cast,
 * hence the suppressed warning.
 */
package com.lc.ibps.components.upload.util;

import com.lc.ibps.api.base.file.FileInfo;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.components.upload.service.IFileInfoPersistenceService;

@SuppressWarnings("unchecked")
public class FileInfoPersistenceFactory {

	/** The record keeping bean of the program. */
	public static <T extends FileInfo> IFileInfoPersistenceService<T> getIUploadResultPersistence() {
		return AppUtil.getBean(IFileInfoPersistenceService.class);
	}

	public static <T extends FileInfo> IFileInfoPersistenceService<T> getIUploadResultPersistence(String beanId) {
		return (IFileInfoPersistenceService<T>) AppUtil.getBean(beanId);
	}
}
