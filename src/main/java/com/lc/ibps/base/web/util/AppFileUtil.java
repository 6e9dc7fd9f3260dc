package com.lc.ibps.base.web.util;

import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.EnvUtil;

import java.io.File;

import org.springframework.web.context.WebApplicationContext;

public class AppFileUtil {

	/** The attachment root: the folder attachment under the base path, with a trailing separator. */
	public static String ATTACH_PATH = getBasePath() + File.separator + "attachment" + File.separator;

	/** The absolute folder of the setting file.base-path, where the runtime files go. */
	public static String getBasePath() {
		return new File(EnvUtil.getProperty("file.base-path", "data")).getAbsolutePath();
	}

	/** The file of a web path in the web application's folder. */
	public static String getRealPath(String path) {
		return ((WebApplicationContext) AppUtil.getContext()).getServletContext().getRealPath(path);
	}
}
