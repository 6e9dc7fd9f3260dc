package com.lc.ibps.base.framework.validation.handler;

import com.lc.ibps.base.framework.validation.handler.impl.UniqueHandlerValidation;

public class HandlerValidationUtil {

	/**
	 * A validator that reports an error while another request holds the same module, action and
	 * value; message is the error text, timeoutMillis how long a key may be held (null: until released).
	 */
	public static IHandlerValidator<UniqueHandlerValidation> createUniqueHandlerValidator2(String module,
			String action, String message, Long timeoutMillis) {
		return new UniqueHandlerValidation(module, action, message, timeoutMillis);
	}

	public static void processAfterInvoke(IHandlerValidator<?> validator) {
		if (validator != null) {
			validator.release();
		}
	}
}
