/*
 * Lowercase hex MD5 of a byte array, computed by Spring's DigestUtils.
 */
package com.lc.ibps.base.core.encrypt;

import org.springframework.util.DigestUtils;

public class EncryptUtil {

	/** 十六进制小写的 MD5 码。 */
	public static String encryptMd5(byte[] bytes) {
		return DigestUtils.md5DigestAsHex(bytes);
	}
}
