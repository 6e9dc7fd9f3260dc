/*
 * Implements the upload services' record contract over the FILE_ATTACHMENT table, writing with
 * JdbcTemplate and reading through AttachmentRepository. An upload service takes a blank record
 * from initFileInfo, fills it, then calls save(record, params), which completes the id, creator
 * and time and inserts the row; the params are not used. isUnique and getByIsFail back the
 * de-duplication by file path and by MD5.
 */
package com.lc.ibps.common.file.domain;

import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.id.UniqueIdUtil;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.common.file.persistence.entity.AttachmentPo;
import com.lc.ibps.common.file.repository.AttachmentRepository;
import com.lc.ibps.components.upload.service.IFileInfoPersistenceService;

import java.util.Date;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/** Writes the attachment records, and keeps them for the upload services. */
@Service
public class Attachment implements IFileInfoPersistenceService<AttachmentPo> {

	private final JdbcTemplate jdbcTemplate;
	private final AttachmentRepository attachmentRepository;

	public Attachment(JdbcTemplate jdbcTemplate, AttachmentRepository attachmentRepository) {
		this.jdbcTemplate = jdbcTemplate;
		this.attachmentRepository = attachmentRepository;
	}

	/** Inserts the record with a new id (unless it has one), the current user and the time. */
	public void save(AttachmentPo po) {
		// An id the caller already set is kept, so a record can be inserted under a known id.
		if (StringUtil.isBlank(po.getId())) {
			po.setId(UniqueIdUtil.getId());
		}
		// Creator and time are overwritten on every insert, even when already set.
		po.setCreator(ContextUtil.getCurrentUserId());
		po.setCreateTime(new Date());
		jdbcTemplate.update("INSERT INTO FILE_ATTACHMENT (FILE_NAME_, EXT_, TOTAL_BYTES_, FILE_PATH_, MD5_, IS_FAIL_, "
				+ "CREATOR_, CREATE_TIME_, ID_) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)", values(po));
	}

	public void update(AttachmentPo po) {
		// Every column is rewritten, creator and create time included, from the object as it
		// stands.
		jdbcTemplate.update("UPDATE FILE_ATTACHMENT SET FILE_NAME_ = ?, EXT_ = ?, TOTAL_BYTES_ = ?, FILE_PATH_ = ?, "
				+ "MD5_ = ?, IS_FAIL_ = ?, CREATOR_ = ?, CREATE_TIME_ = ? WHERE ID_ = ?", values(po));
	}

	/**
	 * The order fits the placeholders of both INSERT and UPDATE; ID_ comes last, which is also the
	 * WHERE argument of UPDATE.
	 */
	private static Object[] values(AttachmentPo po) {
		return new Object[] { po.getFileName(), po.getExt(), po.getTotalBytes(), po.getFilePath(), po.getMd5(),
				po.getIsFail(), po.getCreator(), po.getCreateTime(), po.getId() };
	}

	/**
	 * Each id is deleted by its own statement; an id with no row deletes nothing.
	 */
	public void deleteByIds(String[] ids) {
		for (String id : ids) {
			deleteInfo(id);
		}
	}

	@Override
	public AttachmentPo initFileInfo() {
		return new AttachmentPo();
	}

	@Override
	public AttachmentPo save(AttachmentPo fileInfo, Map<String, Object> params) {
		save(fileInfo);
		return fileInfo;
	}

	@Override
	public AttachmentPo update(AttachmentPo fileInfo, Map<String, Object> params) {
		update(fileInfo);
		return fileInfo;
	}

	@Override
	public AttachmentPo getLoaclUpload(String id) {
		return attachmentRepository.get(id);
	}

	@Override
	public boolean isUnique(AttachmentPo fileInfo) {
		// Unique when no other row shares this file path, since the row itself is excluded by id.
		// The MinIO upload service removes the stored object only in that case.
		return attachmentRepository.findOne("FILE_PATH_ = ? AND ID_ <> ?", fileInfo.getFilePath(), fileInfo.getId()) == null;
	}

	@Override
	public void deleteInfo(String id) {
		jdbcTemplate.update("DELETE FROM FILE_ATTACHMENT WHERE ID_ = ?", id);
	}

	@Override
	public AttachmentPo getByIsFail(String md5) {
		// Only rows with a null fail mark count. The MinIO upload service sets the mark while
		// storing and clears it before saving, so these are finished uploads.
		return attachmentRepository.findOne("MD5_ = ? AND IS_FAIL_ IS NULL", md5);
	}
}
