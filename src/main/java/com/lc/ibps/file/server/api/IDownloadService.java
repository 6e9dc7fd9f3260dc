/*
 * Declares the HTTP routes under /file that send stored files back. Most write the bytes straight
 * to the response and return nothing; getFileByte returns the bytes and delete answers an
 * APIResult. Besides lookups by attachment id, it covers preview, Office and PDF views, download
 * by server path, avatars and a fixed employee template.
 */
package com.lc.ibps.file.server.api;

import com.lc.ibps.cloud.entity.APIResult;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@RequestMapping("/file")
@ResponseBody
public interface IDownloadService {

	@GetMapping("/download/download")
	void download(String attachmentId);

	@GetMapping("/download/preview")
	void preview(String attachmentId, String charset);

	@PostMapping("/download/delete")
	APIResult<Void> delete(String[] attachmentIds);

	@GetMapping("/download/getImage")
	void getImage(String attachmentId);

	@GetMapping("/download/getFile")
	void getFile(String attachmentId);

	@GetMapping("/download/getFileByte")
	byte[] getFileByte(String attachmentId);

	@GetMapping("/download/downloadByPath")
	void downloadByPath(String filePath, String fileName, boolean delete);

	@GetMapping("/download/getAvatar")
	void getAvatar(String attachmentId);

	@GetMapping("/download/office")
	void office(String attachmentId);

	@GetMapping("/download/pdf")
	void pdf(String attachmentId);

	/**
	 * These two editor routes sit at /file/ueditor, outside the /download prefix the others share,
	 * and take the raw request so the handler can read any parameter such as action.
	 */
	@RequestMapping(value = "/ueditor", method = { RequestMethod.GET, RequestMethod.POST })
	String ueditor(HttpServletRequest request);

	@RequestMapping(value = "/ueditor/action", method = { RequestMethod.GET, RequestMethod.POST })
	String ueditorAction(HttpServletRequest request);

	@GetMapping("/download/example/employee")
	void downloadExampleEmployee();
}
