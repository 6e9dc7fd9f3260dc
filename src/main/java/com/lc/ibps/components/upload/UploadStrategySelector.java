package com.lc.ibps.components.upload;

import com.lc.ibps.api.base.file.FileInfo;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.EnvUtil;
import com.lc.ibps.components.upload.service.IUploadService;

import org.springframework.stereotype.Component;

/**
 * Picks the upload service of the setting file.saveType: the bean "uploadService" + save type +
 * "Impl", in any letter case. Only that bean is created.
 */
@Component
public class UploadStrategySelector<T extends FileInfo> {

	@SuppressWarnings("unchecked")
	public IUploadService<T> getIUploadService() {
		String beanName = "uploadService" + EnvUtil.getProperty("file.saveType", "") + "Impl";
		for (String name : AppUtil.getContext().getBeanNamesForType(IUploadService.class)) {
			if (name.equalsIgnoreCase(beanName)) {
				return (IUploadService<T>) AppUtil.getBean(name);
			}
		}
		throw new IllegalStateException("No upload service named " + beanName);
	}
}
