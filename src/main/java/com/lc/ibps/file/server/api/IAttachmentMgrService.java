/*
 * Declares the HTTP routes under /file/attachment that change attachment records: save one record,
 * rename one by id, and remove several by id, each answering an APIResult that carries no data.
 */
package com.lc.ibps.file.server.api;

import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.common.file.persistence.entity.AttachmentPo;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@RequestMapping("/file")
@ResponseBody
public interface IAttachmentMgrService {

	@PostMapping("/attachment/save")
	APIResult<Void> save(AttachmentPo attachmentPo);

	@PostMapping("/attachment/modifyName")
	APIResult<Void> modifyName(String attachmentId, String fileName);

	@PostMapping("/attachment/remove")
	APIResult<Void> remove(String[] attachmentIds);
}
