package com.lc.ibps.base.web.util;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RequestUtil {

	/** Sends the bytes as an attachment named fileName. */
	public static void downLoadFileByByte(HttpServletRequest request, HttpServletResponse response, byte[] bytes,
			String fileName) throws IOException {
		String encoded = URLEncoder.encode(fileName, "UTF-8").replace("+", "%20");
		response.setContentType("application/octet-stream");
		response.setHeader("Content-Disposition", "attachment;filename=" + encoded + ";filename*=UTF-8''" + encoded);
		response.setContentLength(bytes.length);
		response.getOutputStream().write(bytes);
		response.flushBuffer();
	}

	/** Sends the file at fullPath as an attachment named fileName; a missing file throws. */
	public static void downLoadFile(HttpServletRequest request, HttpServletResponse response, String fullPath,
			String fileName) throws IOException {
		downLoadFileByByte(request, response, Files.readAllBytes(Paths.get(fullPath)), fileName);
	}

	/** Answers 404 with a short text, unless the response has already been sent. */
	public static void responseNotExsitsFile(HttpServletResponse response) throws IOException {
		if (response.isCommitted()) {
			return;
		}
		response.reset();
		response.setStatus(HttpServletResponse.SC_NOT_FOUND);
		response.setContentType("text/plain;charset=UTF-8");
		response.getOutputStream().write("文件不存在".getBytes(StandardCharsets.UTF_8));
	}
}
