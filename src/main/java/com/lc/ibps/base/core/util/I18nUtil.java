package com.lc.ibps.base.core.util;

import org.springframework.context.i18n.LocaleContextHolder;

public class I18nUtil {

	/** The text of the key in messages.properties for the request's locale. */
	public static String getMessage(String key) {
		return AppUtil.getContext().getMessage(key, null, key, LocaleContextHolder.getLocale());
	}
}
