/*
 * Gives callers the account name of the current user.
 */
package com.lc.ibps.api.base.context;

/**
 * 当前用户上下文。
 */
public interface CurrentContext {

	String getCurrentUserAccount();
}
