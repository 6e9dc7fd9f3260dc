/*
 * Unchecked exception that carries a numeric state code alongside its message.
 */
package com.lc.ibps.base.core.exception;

import com.lc.ibps.api.base.constants.StateEnum;

public class BaseException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final int state;

	/**
	 * A wrapped cause supplies its message and gets the attachment-error code 6100.
	 */
	public BaseException(Throwable cause) {
		super(cause.getMessage(), cause);
		this.state = StateEnum.ERROR_ATTACHMENT.getCode();
	}

	public BaseException(int state, String message) {
		super(message);
		this.state = state;
	}

	public int getState() {
		return state;
	}
}
