/*
 * Fixed response codes paired with Chinese display texts; each constant holds a numeric code and a
 * message, both read through getters.
 */
package com.lc.ibps.api.base.constants;

/**
 * 接口返回状态码。
 */
public enum StateEnum {
	SUCCESS(200, "操作成功"),
	REQUEST_407(407, "请求的文件不存在"),
	ERROR_ATTACHMENT(6100, "附件操作失败");

	private final int code;
	private final String text;

	StateEnum(int code, String text) {
		this.code = code;
		this.text = text;
	}

	public int getCode() {
		return code;
	}

	public String getText() {
		return text;
	}
}
