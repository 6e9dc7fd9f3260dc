/*
 * Declares the HTTP routes under /file/attachment that read records: a paged query driven by an
 * APIRequest, a lookup of one record by id, and transfer, which maps each id in an IdKeyVo to a
 * map of strings; the tests expect fileName, totalBytes and createTime in it.
 */
package com.lc.ibps.file.server.api;

import com.lc.ibps.cloud.entity.APIPageList;
import com.lc.ibps.cloud.entity.APIRequest;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.vo.IdKeyVo;
import com.lc.ibps.common.file.persistence.entity.AttachmentPo;

import java.util.Map;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@RequestMapping("/file")
@ResponseBody
public interface IAttachmentService {

	@PostMapping("/attachment/query")
	APIResult<APIPageList<AttachmentPo>> query(APIRequest request);

	@GetMapping("/attachment/get")
	APIResult<AttachmentPo> get(String attachmentId);

	@PostMapping("/attachment/transfer")
	APIResult<Map<String, Map<String, String>>> transfer(IdKeyVo idKeyVo);
}
