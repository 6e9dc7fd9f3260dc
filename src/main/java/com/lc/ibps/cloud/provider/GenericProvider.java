/*
 * Base class for API providers that gives subclasses request-scoped helpers. It reaches the
 * current servlet request and response through Spring's thread-bound request attributes. It turns
 * an APIRequest into a paged QueryFilter and wraps result lists for the API. It also records a
 * failure on an APIResult.
 */
package com.lc.ibps.cloud.provider;

import com.lc.ibps.api.base.query.PageList;
import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.api.base.query.QueryOP;
import com.lc.ibps.cloud.entity.APIPageList;
import com.lc.ibps.cloud.entity.APIRequest;
import com.lc.ibps.cloud.entity.APIResult;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public abstract class GenericProvider {

	protected final Logger logger = LoggerFactory.getLogger(getClass());

	protected HttpServletRequest getRequest() {
		// currentRequestAttributes throws when no request is bound to the current thread, so both
		// accessors work only on request-handling threads.
		return ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getRequest();
	}

	protected HttpServletResponse getResponse() {
		return ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getResponse();
	}

	protected QueryFilter getQueryFilter(APIRequest request) {
		QueryFilter queryFilter = new QueryFilter(request.getPageNo(), request.getLimit());
		for (APIRequest.Parameter parameter : request.getParameters()) {
			// A parameter without an operator is matched for equality. Its value is passed as both
			// the value and the real value.
			QueryOP op = parameter.op() == null ? QueryOP.EQUAL : parameter.op();
			queryFilter.addFilterWithRealValue(parameter.key(), parameter.value(), parameter.value(), op);
		}
		return queryFilter;
	}

	protected <T> APIPageList<T> getAPIPageList(List<T> data) {
		APIPageList<T> pageList = new APIPageList<>();
		pageList.setDataResult(data);
		// Page details are copied only when the list is a PageList, as AttachmentRepository.query
		// returns. A plain list gets its data and nothing else.
		if (data instanceof PageList) {
			pageList.setPageResult(((PageList<T>) data).getPageResult());
		}
		return pageList;
	}

	protected void setExceptionResult(APIResult<?> result, int state, String message, Exception e) {
		// The stack trace goes to the log, the given message to the result, and the exception's
		// own message to the cause.
		logger.error(message, e);
		result.setState(state);
		result.setMessage(message);
		result.setCause(e.getMessage());
	}
}
