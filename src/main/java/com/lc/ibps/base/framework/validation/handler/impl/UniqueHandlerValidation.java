/*
 * Mutual exclusion per key across requests. validate claims the key module:action:value in a
 * static map shared by every instance, and release frees the key only if this instance still holds
 * it. Another instance can take over a claim older than timeoutMillis; with a null timeout, a
 * claim lasts until release.
 */
package com.lc.ibps.base.framework.validation.handler.impl;

import com.lc.ibps.base.framework.validation.handler.HandlerValidationErrors;
import com.lc.ibps.base.framework.validation.handler.IHandlerValidator;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds a key (module, action, value) for one request; another request validating the same key
 * meanwhile gets an error.
 */
public class UniqueHandlerValidation implements IHandlerValidator<UniqueHandlerValidation> {

	private static final Map<String, UniqueHandlerValidation> HELD = new ConcurrentHashMap<>();

	private final String prefix;
	private final String message;
	private final Long timeoutMillis;
	private String key;
	private long heldSince;

	public UniqueHandlerValidation(String module, String action, String message, Long timeoutMillis) {
		this.prefix = module + ":" + action + ":";
		this.message = message == null ? "正在处理中，请稍候" : message;
		this.timeoutMillis = timeoutMillis;
	}

	@Override
	public HandlerValidationErrors validate(Object value) {
		HandlerValidationErrors errors = new HandlerValidationErrors();
		// For example, module file, action upload and value 42 give "file:upload:42"; a null value
		// ends the key in "null".
		String candidate = prefix + value;
		long now = System.currentTimeMillis();
		// heldSince is set before compute, so the instance stored in the map already carries its
		// claim time for later timeout checks.
		heldSince = now;
		UniqueHandlerValidation holder = HELD.compute(candidate, (k, held) -> held == null
				|| (timeoutMillis != null && now - held.heldSince > timeoutMillis) ? this : held);
		if (holder == this) {
			key = candidate;
		} else {
			errors.addError(message);
		}
		return errors;
	}

	@Override
	public void release() {
		if (key != null) {
			// The two-argument remove leaves alone a key that another instance took over after a
			// timeout.
			HELD.remove(key, this);
			key = null;
		}
	}
}
