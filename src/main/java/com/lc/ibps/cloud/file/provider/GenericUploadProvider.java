/*
 * Base for upload providers. It obtains an upload service from UploadStrategySelector on first
 * use, attaches a file-info persistence service to it, and keeps it in a field for later calls. It
 * also checks that non-super users only act on attachments they created.
 */
package com.lc.ibps.cloud.file.provider;

import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.cloud.provider.GenericProvider;
import com.lc.ibps.common.file.persistence.entity.AttachmentPo;
import com.lc.ibps.components.upload.UploadStrategySelector;
import com.lc.ibps.components.upload.service.IFileInfoPersistenceService;
import com.lc.ibps.components.upload.service.IUploadService;
import com.lc.ibps.components.upload.util.FileInfoPersistenceFactory;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class GenericUploadProvider extends GenericProvider{

	/**
	 * 上传服务。
	 */
	private IUploadService<AttachmentPo> uploadService;
	private UploadStrategySelector<AttachmentPo> uploadStrategySelector;

	@Autowired
	public void setUploadStrategySelector(UploadStrategySelector<AttachmentPo> uploadStrategySelector) {
		this.uploadStrategySelector = uploadStrategySelector;
	}


	/**
	 * 获取上传服务。
	 * @throws Exception
	 */
	protected IUploadService<AttachmentPo> getUploadService() throws Exception {
		// Uses the factory's default persistence service, the same one InitialConfigure attaches
		// to its beans.
		return getUploadService(FileInfoPersistenceFactory.getIUploadResultPersistence());
	}

	/**
	 * 获取上传服务。
	 * @throws Exception
	 */
	protected IUploadService<AttachmentPo> getUploadService(String beanId) throws Exception {
		// Only the first call fills the cache, so later calls ignore beanId. Whichever overload
		// runs first decides which persistence service is attached.
		if (uploadService == null) {
			uploadService = uploadStrategySelector.getIUploadService();
			uploadService.setFileInfoPersistenceService(FileInfoPersistenceFactory.getIUploadResultPersistence(beanId));
		}
		return uploadService;
	}

	/**
	 * 获取上传服务。
	 * @throws Exception
	 */
	protected IUploadService<AttachmentPo> getUploadService(IFileInfoPersistenceService<AttachmentPo> fileInfoPersistenceService) throws Exception {
		// Same caching rule: the argument is used only if no service has been cached yet.
		if (uploadService == null) {
			uploadService = uploadStrategySelector.getIUploadService();
			uploadService.setFileInfoPersistenceService(fileInfoPersistenceService);
		}
		return uploadService;
	}

	/**
	 * 非超级用户只能修改或删除自己创建的附件，与列表查询的范围一致。
	 */
	protected void checkCreator(List<AttachmentPo> attachments) {
		// Super users skip every check.
		if (ContextUtil.isSuper()) {
			return;
		}
		String userId = ContextUtil.getCurrentUserId();
		for (AttachmentPo po : attachments) {
			// A null current user id rejects any attachment, and so does an attachment with a null
			// creator. An empty list passes without error.
			if (userId == null || !userId.equals(po.getCreator())) {
				throw new IllegalArgumentException("Attachment " + po.getId() + " belongs to another user");
			}
		}
	}

}
