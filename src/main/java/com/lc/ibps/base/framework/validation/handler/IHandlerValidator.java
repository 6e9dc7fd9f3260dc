package com.lc.ibps.base.framework.validation.handler;

public interface IHandlerValidator<T> {

	HandlerValidationErrors validate(Object value);

	/** Lets go of what validate took. */
	void release();
}
