/*
 * Serves the rich-text editor's server side in one call per request. exec reads
 * ueditor-config.json from the classpath on every call. For action=config it returns the file
 * whole; otherwise it matches the action against the ActionName entry of each kind. A match runs
 * upload with that kind's settings, which checks the file's extension and size, builds a path from
 * the kind's path format, writes the file under rootPath, and returns the editor's result map as
 * JSON. Rejected uploads come back as a JSON state message, while I/O errors are thrown.
 */
package com.lc.ibps.components.upload.baidu.ueditor;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lc.ibps.base.core.util.FileUtil;

import java.io.File;
import java.io.InputStream;
import java.time.LocalDate;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.springframework.core.io.ClassPathResource;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.util.WebUtils;

/**
 * The rich-text editor's server side: action=config answers the editor's config
 * (ueditor-config.json); the upload actions named there save the file under rootPath.
 */
public class ActionEnter {

	private static final ObjectMapper MAPPER = new ObjectMapper();
	/**
	 * Kinds are tried in this order. Each kind selects the config keys <kind>ActionName,
	 * FieldName, AllowFiles, MaxSize, PathFormat and UrlPrefix.
	 */
	private static final String[] KINDS = { "image", "video", "file" };
	/**
	 * Group 1 is the token name; group 2 holds the digit count of a {rand:n} token.
	 */
	private static final Pattern TOKEN = Pattern.compile("\\{(yyyy|mm|dd|time|rand:(\\d+))\\}");

	private final HttpServletRequest request;
	private final String rootPath;

	public ActionEnter(HttpServletRequest request, String rootPath) {
		this.request = request;
		this.rootPath = rootPath;
	}

	public String exec() throws Exception {
		String action = request.getParameter("action");
		JsonNode config;
		try (InputStream in = new ClassPathResource("ueditor-config.json").getInputStream()) {
			config = MAPPER.readTree(in);
		}
		if ("config".equals(action)) {
			return MAPPER.writeValueAsString(config);
		}
		for (String kind : KINDS) {
			// A missing key reads as an empty string, so it can match only an empty action
			// parameter.
			if (config.path(kind + "ActionName").asText().equals(action)) {
				return MAPPER.writeValueAsString(upload(config, kind));
			}
		}
		return state("无效的Action");
	}

	private Map<String, Object> upload(JsonNode config, String kind) throws Exception {
		// getNativeRequest unwraps request wrappers to find the multipart request. A non-multipart
		// request yields null and the no-data state.
		MultipartHttpServletRequest multipart = WebUtils.getNativeRequest(request, MultipartHttpServletRequest.class);
		MultipartFile file = multipart == null ? null : multipart.getFile(config.path(kind + "FieldName").asText());
		if (file == null || file.isEmpty()) {
			return Map.of("state", "未找到上传数据");
		}
		String original = file.getOriginalFilename();
		// The extension is lower-cased and given a leading dot so it compares with AllowFiles
		// entries in the same dotted form.
		String ext = "." + FileUtil.getFileExt(original).toLowerCase();
		boolean allowed = false;
		for (JsonNode allow : config.path(kind + "AllowFiles")) {
			// Every entry is checked without stopping early; an empty or missing list allows
			// nothing.
			allowed |= allow.asText().equalsIgnoreCase(ext);
		}
		if (!allowed) {
			return Map.of("state", "不允许的文件类型");
		}
		// A missing MaxSize reads as 0, so every non-empty file is then refused.
		if (file.getSize() > config.path(kind + "MaxSize").asLong()) {
			return Map.of("state", "文件大小超出限制");
		}
		// The extension is added after formatting, so the path format yields the name without its
		// extension.
		String path = format(config.path(kind + "PathFormat").asText()) + ext;
		File target = new File(rootPath, path);
		FileUtil.mkParentDirs(target);
		// The absolute form is passed so a relative rootPath is resolved here against the working
		// directory.
		file.transferTo(target.getAbsoluteFile());
		Map<String, Object> result = new LinkedHashMap<>();
		result.put("state", "SUCCESS");
		// The url is UrlPrefix plus the relative path, not the disk location; the title is the
		// stored file name.
		result.put("url", config.path(kind + "UrlPrefix").asText() + path);
		result.put("title", target.getName());
		result.put("original", original);
		result.put("type", ext);
		result.put("size", file.getSize());
		return result;
	}

	/** Fills {yyyy}, {mm}, {dd}, {time} and {rand:n} of the path format. */
	private static String format(String pathFormat) {
		LocalDate today = LocalDate.now();
		Matcher matcher = TOKEN.matcher(pathFormat);
		StringBuilder sb = new StringBuilder();
		while (matcher.find()) {
			String value;
			// Month and day are zero-padded, so March 5 gives 03 and 05. {rand:6} draws from 0 to
			// 999999 without padding, so it can be shorter than six digits.
			switch (matcher.group(1)) {
			case "yyyy" -> value = String.valueOf(today.getYear());
			case "mm" -> value = String.format("%02d", today.getMonthValue());
			case "dd" -> value = String.format("%02d", today.getDayOfMonth());
			case "time" -> value = String.valueOf(System.currentTimeMillis());
			default -> value = String.valueOf(ThreadLocalRandom.current().nextLong((long) Math.pow(10, Integer.parseInt(matcher.group(2)))));
			}
			// appendReplacement treats $ and \ in the value specially, but every value here is
			// digits only.
			matcher.appendReplacement(sb, value);
		}
		// appendTail copies the text after the last token, so a format without tokens comes back
		// unchanged.
		matcher.appendTail(sb);
		return sb.toString();
	}

	/**
	 * Wraps a message as a JSON object with a single state field, the form the editor reads.
	 */
	private static String state(String state) throws Exception {
		return MAPPER.writeValueAsString(Map.of("state", state));
	}
}
