/*
 * Thin renames over Hutool's file helpers for deleting, reading, writing, checking existence and
 * taking extensions, all by path.
 */
package com.lc.ibps.base.core.util;

public class FileUtil extends cn.hutool.core.io.FileUtil {

	public static void deleteFile(String path) {
		del(path);
	}

	public static byte[] readByte(String path) {
		return readBytes(path);
	}

	/**
	 * True only for an existing regular file, not for a folder.
	 */
	public static boolean isExistFile(String path) {
		return isFile(path);
	}

	/** Creates the folders above the file path. */
	public static void createFolderFile(String path) {
		mkParentDirs(path);
	}

	public static void writeByte(String path, byte[] bytes) {
		writeBytes(bytes, path);
	}

	public static String getFileExt(String fileName) {
		return extName(fileName);
	}
}
