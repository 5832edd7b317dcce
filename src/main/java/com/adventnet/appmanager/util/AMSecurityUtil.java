/*
 * Helpers for the security filters. They derive the context-relative path used to look up URL
 * rules, classify paths by prefix, hold a process-wide flag on whether security headers were set
 * up, and write the 403 answer for a refused action.
 */
package com.adventnet.appmanager.util;

import com.adventnet.iam.security.ActionRule;
import com.adventnet.iam.security.SecurityFilterProperties;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.tomcat.util.http.RequestUtil;

public class AMSecurityUtil
{
	/**
	 * Volatile, so a reset made on one thread is seen by request threads without locking.
	 */
	private static volatile boolean headers_initialized = false;

	public static String getRequestURIForURLRuleLookup(HttpServletRequest request, SecurityFilterProperties filterProps)
	{
		// Example: URI /app/a/../b.do with context path /app gives /b.do once normalize resolves
		// the dot segment.
		return RequestUtil.normalize(request.getRequestURI().substring(request.getContextPath().length()));
	}

	public static boolean isAPIV3(String requestURI)
	{
		// Expects a context-relative path such as the one getRequestURIForURLRuleLookup returns; a
		// null argument throws.
		return requestURI.startsWith("/api/v3/");
	}

	public static boolean isEmberURL(String requestURI)
	{
		return requestURI.startsWith("/ember/");
	}

	public static boolean isHeaders_initialized()
	{
		return headers_initialized;
	}

	public static void setHeaders_initialized(boolean initialized)
	{
		headers_initialized = initialized;
	}

	public static String getFrameAncestorsDefault()
	{
		return "frame-ancestors 'self';";
	}

	public static void redirectUnAuthorizedReq(HttpServletRequest request, HttpServletResponse response, ActionRule actionRule) throws IOException
	{
		response.setStatus(HttpServletResponse.SC_FORBIDDEN);
		response.setContentType("text/plain;charset=UTF-8");
		// The body is whatever an earlier step stored in this attribute; if it is absent, print
		// writes the text null.
		response.getWriter().print(request.getAttribute("IAMSecurityException_api_i18nkey"));
	}
}
