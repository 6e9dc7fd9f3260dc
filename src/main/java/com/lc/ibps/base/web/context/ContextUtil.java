package com.lc.ibps.base.web.context;

import com.lc.ibps.api.base.context.CurrentContext;

import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Stand-in for the sign-in service, which is not part of this program: the current user is read
 * from the request headers X-User-Id, X-User-Account and X-User-Super (true for a super user).
 * Outside a request there is no user.
 */
@Component
public class ContextUtil implements CurrentContext {

	private static String header(String name) {
		RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
		if (attributes instanceof ServletRequestAttributes) {
			return ((ServletRequestAttributes) attributes).getRequest().getHeader(name);
		}
		return null;
	}

	public static boolean isSuper() {
		return "true".equalsIgnoreCase(header("X-User-Super"));
	}

	public static String getCurrentUserId() {
		return header("X-User-Id");
	}

	@Override
	public String getCurrentUserAccount() {
		return header("X-User-Account");
	}
}
