package com.lc.ibps.components.upload.util;

import com.lc.ibps.api.base.file.FileInfo;
import com.lc.ibps.base.core.util.FileUtil;
import com.lc.ibps.base.core.util.MapUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.web.context.ContextUtil;

import java.io.File;
import java.util.Date;
import java.util.Map;

public class UploadUtil {

	/**
	 * Fills name and ext from originalFilename, totalBytes from size, md5 from fileMd5 (when given),
	 * the creator and the time.
	 */
	public static <T extends FileInfo> T getFileInfo(T fileInfo, Map<String, Object> params) {
		String originalFilename = MapUtil.getString(params, "originalFilename");
		fileInfo.setFileName(FileUtil.mainName(originalFilename));
		fileInfo.setExt(FileUtil.getFileExt(originalFilename));
		fileInfo.setTotalBytes(MapUtil.getLong(params, "size"));
		String fileMd5 = MapUtil.getString(params, "fileMd5");
		if (StringUtil.isNotBlank(fileMd5)) {
			fileInfo.setMd5(fileMd5);
		}
		fileInfo.setCreator(ContextUtil.getCurrentUserId());
		fileInfo.setCreateTime(new Date());
		return fileInfo;
	}

	/** The name with its extension, e.g. "a" and "txt" give "a.txt". */
	public static String getFileName(String fileName, String ext) {
		return StringUtil.isEmpty(ext) ? fileName : fileName + "." + ext;
	}

	/** The path with the parts under it. */
	public static String mergeAbsolutePath(String path, String[] parts) {
		return StringUtil.build(path, File.separator, String.join(File.separator, parts));
	}
}
