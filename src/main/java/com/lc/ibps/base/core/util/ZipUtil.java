package com.lc.ibps.base.core.util;

import cn.hutool.core.io.FileUtil;

public class ZipUtil extends cn.hutool.core.util.ZipUtil {

	/** Zips the folder or file at path into path + ".zip"; with delete the source goes afterwards. */
	public static void zip(String path, boolean delete) {
		zip(path, path + ".zip", false);
		if (delete) {
			FileUtil.del(path);
		}
	}
}
