/*
 * Runs on every request ahead of the next valve. It loads the security filter properties on first
 * use and adds the CSP and HSTS response headers. It then stores a CSRF status attribute on POST
 * requests and turns away operations that the matched action rule denies. Finally it wraps the
 * request in AMFilterableRequest and HTML-encodes parameter names and values, unless the URI or
 * the rule exempts the request. The header settings are kept in static fields and shared by all
 * instances, and AMSecurityUtil's initialized flag controls when they are loaded.
 */
package com.adventnet.appmanager.tomcatagent.ver5.valve;

import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.server.confmonitor.ConfMonitorUtil;
import com.adventnet.appmanager.util.AMSecurityUtil;
import com.adventnet.appmanager.util.DBUtil;
import com.adventnet.appmanager.util.FormatUtil;
import com.adventnet.iam.security.ActionRule;
import com.adventnet.iam.security.SecurityFilterProperties;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.iam.security.URLRule;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.valves.ValveBase;
import org.apache.tomcat.util.http.RequestUtil;

public class TaintFilterValve extends ValveBase
{
	/**
	 * Each key is compiled as a regex in filterParameters and replaced with its entity, so the
	 * value a<b becomes a&lt;b. No replacement text contains a key, so a later pass never
	 * re-encodes an earlier one, and HashMap order does not matter.
	 */
	public static HashMap<String, String> checkMap = new HashMap<String, String>();
	
	/**
	 * These names are compared exactly and case-sensitively, and their values are never encoded.
	 */
	private static HashSet<String> excluded_params = new HashSet<String>();
	/**
	 * An entry containing "?" must end methodURI. Any other entry only needs to appear somewhere
	 * in the normalized path.
	 */
	private static HashSet<String> excluded_uri = new HashSet<String>();
	
	private static final String CSP_HEADER_NAME = "Content-Security-Policy";
	private static String csp_HEADER_VALUE = null;
	private static boolean csp_HEADER_STATUS = false;
	
	private static final String HSTS_HEADER_NAME = "Strict-Transport-Security";
	private static String hsts_HEADER_VALUE = null;
	private static boolean hsts_HEADER_STATUS = false;
	
	static {
		checkMap.put("\"", "&quot;");
		checkMap.put("'", "&#39;");
		checkMap.put("`", "&#96;");
		checkMap.put("<", "&lt;");
		checkMap.put(">", "&gt;");
		
		excluded_params.addAll(new ArrayList<String>(Arrays.asList("wpwebscripttxt","xml", "criticalthresholdvalue", "warningthresholdvalue","infothresholdvalue","criticalValue","warningValue","clearValue","j_username","j_password","apmScreengrabberObjects","bv_pdf_objects","updateIPDetailsObj","configurePDBs","configuredEvents","displayProps_JSONObject","monitorIdsList","viewProps_bvAddm","bv_createGroupFormGraph_graphobj","bv_createSubGroupTreeToBVAction_subgroupdataobj","bv_nodesForSave","nodeIdVsResourceId_bvAddm", "mv_saveMapView_data", "piiSearchStr", "jobsIBMi","queuesIBMi","subsIBMi","selectedusers","AlldcComponent","BRMUrls")));
		
		excluded_uri.addAll(new ArrayList<String>(Arrays.asList("/DBaction.do", "showReports.do", "createurlsequence.do", "wsm.do", "SyncEventServlet", "Agent", "MyPage.do", "showresource.do?method=deleteDependentMonitor", "DebugInfo.do", "AppManager/xml/generateAlert", "AppManager/json/generateAlert", "/FetchReportFiles/", "/AppManager/xml/AddTrapListener", "/AppManager/json/AddTrapListener")));
	}
	
	/**
	 * This field belongs to the valve instance. It is loaded on the first request from the
	 * context's real path.
	 */
	private SecurityFilterProperties filterProps;

	@Override
	public void invoke(Request request, Response response)
			throws IOException, ServletException
	{
		if (filterProps == null) 
		{
			this.filterProps = SecurityFilterProperties.getInstance(request.getContext().getRealPath(""));
		}
		
		// Headers are set before any early return, so denied requests carry them too.
		setResponseHeaders(request, response);
		
		String req_method = request.getMethod();
		String waf_url = AMSecurityUtil.getRequestURIForURLRuleLookup(request, filterProps);
		URLRule urlRule = filterProps.getURLRule(waf_url);
		ActionRule actionRule = null;
		String operation_value = null;
		
		// This call only records a request attribute. It never blocks the request, and processing
		// always continues.
		validateCSRFDetails(request, req_method);
		
		if(urlRule != null)
		{
			//Get action rule
			String operation_param = urlRule.getActionParamName();
			operation_value = operation_param != null ? request.getParameter(operation_param) : null;
			
			actionRule = urlRule.getActionRule(req_method, operation_value);
		}

		// parseBoolean returns true only for "true", ignoring case. A missing attribute or a
		// request with no URL rule leaves the operation allowed.
		boolean isOperationDenied = actionRule != null && Boolean.parseBoolean(actionRule.getCustomAttribute("deny-operation"));
		
		if(isOperationDenied)
		{
			request.setAttribute("IAMSecurityException_api_i18nkey", FormatUtil.getString("am.api.security.HTTP_METHOD_NOT_ALLOWED", new String[]{request.getMethod()}));
			AMSecurityUtil.redirectUnAuthorizedReq(request, response, actionRule);
			// Returning here means the next valve never runs for a denied operation.
			return;
		}
		
		AMFilterableRequest hReq = new AMFilterableRequest(request.getRequest()); 
		
		try
		{
			boolean canInputEncodingSkipped = actionRule != null && "true".equalsIgnoreCase(actionRule.getCustomAttribute("skip-bad-input-encoding"));
			
			// The skip-bad-input-encoding attribute turns encoding off for a single action, even
			// when the URI itself is not exempt.
			if(checkURIStatus(hReq) && !canInputEncodingSkipped)
			{
				filterParameters(hReq);
			}
		}
		catch(Exception e)
		{
			// On an exception the request still goes on, carrying whatever encoding was already
			// applied.
			e.printStackTrace();
		}
		
		// Later valves and the servlet read parameters through the wrapper, so they see the
		// encoded names and values.
		request.setRequest(hReq);
		
		getNext().invoke(request, response);
	}
	
	/**
	 * Returns true only when the parameters should be encoded.
	 */
	private boolean checkURIStatus(HttpServletRequest request)
	{
		String requestURI = getNormalizedRequestPath(request);
		
		if(requestURI.startsWith("/api/v2/apminsight/") || requestURI.startsWith("/Reports/") || AMSecurityUtil.isAPIV3(requestURI) || AMSecurityUtil.isEmberURL(requestURI))
		{
			return false;
		}
		String methodURI = requestURI;
		// For these actions the method parameter is added to the path. For example,
		// /showresource.do with method=deleteDependentMonitor becomes
		// "/showresource.do?method=deleteDependentMonitor", which ends with the excluded entry. A
		// missing method gives "?method=null".
		if(requestURI.contains("showresource.do") || requestURI.contains("MySql.do") || requestURI.contains("adminAction.do")) {
			methodURI = requestURI+"?method="+request.getParameter("method");
		}
		String mon_type = request.getParameter("type");
		boolean is_addmonitor_api = requestURI.startsWith("/AppManager/json/AddMonitor") || requestURI.startsWith("/AppManager/xml/AddMonitor");
		// Requests to the AddMonitor API for Script Monitor and for types that ConfMonitorUtil
		// knows skip encoding.
		if(is_addmonitor_api && ("Script Monitor".equals(mon_type) || ConfMonitorUtil.getConfMonitorTypeName(mon_type) != null)) {
			return false;
		}
		for(Iterator<String> itr= excluded_uri.iterator(); itr.hasNext(); ) 
		{ 
			try {
				String uri = itr.next();
				if(uri !=null && (uri.contains("?") ? methodURI.endsWith(uri) : requestURI.contains(uri))) 
				{ 
					return false; 
				} 				
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
		
		return true;
	}
	
	private String getNormalizedRequestPath(HttpServletRequest request) {
		// Tomcat's normalize collapses "//" and resolves "." and ".." segments, so the exclusion
		// checks run against a canonical path.
		return RequestUtil.normalize(request.getRequestURI());
	}
	
	
	/**
	 * The outer loop runs over the checkMap patterns and the inner loop over the parameters. Names
	 * and values are rewritten directly in the wrapper's modifiable map.
	 */
	private void filterParameters(AMFilterableRequest request)
	{
		Map<String,String[]> paramMap = request.getModifiableParameterMap();
		Iterator<String> keyItr = checkMap.keySet().iterator();
		String requestURI = getNormalizedRequestPath(request);
		
		String requestMethod = request.getParameter("method");
		
		while(keyItr.hasNext())
		{
			String checkMapKey = keyItr.next();
			Pattern r = Pattern.compile(checkMapKey);
			
			// Iterate over a snapshot of the names, since matching names are renamed in the map
			for(Iterator<String> paramItr = new ArrayList<String>(paramMap.keySet()).iterator(); paramItr.hasNext();)
			{
				String paramName = paramItr.next();
				
				// For AddThresholdActionConfiguration on /adminAction.do, only displayname is
				// encoded. For the two selectDependentMonitor methods, selectedMonitors is left as
				// it is.
				if(("/adminAction.do".equals(requestURI) && "AddThresholdActionConfiguration".equals(requestMethod) && !"displayname".equals(paramName)) ||  ("/showresource.do".equals(requestURI) && ("selectDependentMonitor".equals(requestMethod) || "selectDependentMonitorFilter".equals(requestMethod)) && "selectedMonitors".equals(paramName)) ||  excluded_params.contains(paramName))  //Special case
				{
					continue;
				}
				
				// The values are read under the original name before any rename.
				String[] values = paramMap.get(paramName);
				String changedName = paramName;
				
				boolean nameMatch = false;
				synchronized(r)
				{
					nameMatch = r.matcher(paramName).find();
				}
				
				if(nameMatch)
				{
					synchronized(r)
					{
						changedName = r.matcher(paramName).replaceAll(checkMap.get(checkMapKey));
					}
					// The parameter is renamed by removing it and putting the same array back
					// under the encoded name. For example, a"b becomes a&quot;b. If that encoded
					// name already exists, its values are overwritten.
					paramMap.remove(paramName);
					paramMap.put(changedName, values);
				}
				
				if(values != null)
				{
					for(int i=0; i<values.length; i++)
					{
						String paramValue = values[i];
						String changedValue = paramValue;
						
						boolean valueMatch = false;
						synchronized(r)
						{
							valueMatch = r.matcher(paramValue).find();
						}
						
						if(valueMatch)
						{
							synchronized(r)
							{
								changedValue = r.matcher(paramValue).replaceAll(checkMap.get(checkMapKey));
							}
							// The array is changed in place, so the map entry, whether renamed or
							// not, sees the new value.
							values[i] = changedValue;
						}
					}
				}
			}	
		}
	}
	
	
	public static void setResponseHeaders(HttpServletRequest request, HttpServletResponse response) 
	{
		try
		{
			// Once the flag is set, the static values are reused. Changes to the configuration
			// take effect only after the flag is cleared again.
			if(!AMSecurityUtil.isHeaders_initialized())
			{
				csp_HEADER_STATUS = DBUtil.getGlobalConfigValueasBoolean("am.admin.security.Content-Security-Policy.header");
				// The CSP value is the frame-ancestors default and the configured value, joined by
				// one space.
				csp_HEADER_VALUE = AMSecurityUtil.getFrameAncestorsDefault() + " " + DBUtil.getGlobalConfigValue("am.admin.security.Content-Security-Policy.value"); //No I18N
				hsts_HEADER_STATUS = DBUtil.getGlobalConfigValueasBoolean("am.admin.security.HSTS.header");
				hsts_HEADER_VALUE = DBUtil.getGlobalConfigValue("am.admin.security.HSTS.value");
				AMLog.logFilterDebug("[Initialization] TaintFilterValve.setResponseHeaders : "+ "\n"+CSP_HEADER_NAME+" - "+csp_HEADER_STATUS+" | "+csp_HEADER_VALUE + "\n"+HSTS_HEADER_NAME+" - "+hsts_HEADER_STATUS+" | "+ hsts_HEADER_VALUE); //No I18N
				AMSecurityUtil.setHeaders_initialized(true);
			}
			
			// A committed response can no longer take headers, so nothing is set on one.
			if(!response.isCommitted())
			{
				if(csp_HEADER_STATUS)
				{
					response.setHeader(CSP_HEADER_NAME, csp_HEADER_VALUE);
				}
				// HSTS is sent only over secure connections and only when a valid value is
				// configured. When HSTS is switched off, max-age=0 is sent in its place.
				if(request.isSecure() && SecurityUtil.isValid(hsts_HEADER_VALUE))
				{
					if(hsts_HEADER_STATUS)
					{
						response.setHeader(HSTS_HEADER_NAME, hsts_HEADER_VALUE);
					}
					else
					{
						response.setHeader(HSTS_HEADER_NAME, "max-age=0"); //clear any HSTS policy cached by the browser
					}
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Checks only POST requests, comparing the csrfToken cookie with the csrfParam parameter or
	 * the x-zcsrf-token header. It stores the result as the csrfStatus attribute for later code to
	 * act on.
	 */
	private static void validateCSRFDetails(HttpServletRequest request, String reqMethod)
	{
		try
		{
			if(SecurityUtil.isValid(reqMethod) && "post".equalsIgnoreCase(reqMethod)) //No I18N //NO OWASP
			{
				String csrfStatus = "CSRFCookieNotExists";
				String csrfValueFromCookie = null;
				String cookieName = "csrfToken";
				Cookie[] cookies = request.getCookies();
				
				if(cookies != null)
				{
					// If several csrfToken cookies are present, the last one wins.
					for(int i=0;i<cookies.length;i++)
					{
						Cookie cookie = cookies[i];
						if(cookieName.equals(cookie.getName()))
						{
							csrfValueFromCookie = cookie.getValue();
							if(!SecurityUtil.isValid(csrfValueFromCookie)) //Cookie value is not valid
							{
								csrfStatus = "CSRFCookieInvalid";
							}
						}
					}
				}
				
				if(!SecurityUtil.isValid(csrfValueFromCookie))
				{
					request.setAttribute("csrfStatus", csrfStatus);
					return;
				}
				
				String csrfValue = request.getParameter("csrfParam"); //No OWASP
				
				// The header is used only when there is no csrfParam parameter. It must look like
				// "csrfParam=<token>".
				if(csrfValue == null && request.getHeader("x-zcsrf-token") != null)
				{
					csrfValue = request.getHeader("x-zcsrf-token");
					
					if(!csrfValue.contains("csrfParam="))
					{
						//Invalid CSRF value
						request.setAttribute("csrfStatus", "CSRFHeaderInvalid");
						return;
					}
					
					// For example, "csrfParam=abc" splits into ["csrfParam","abc"] and gives
					// "abc". "csrfParam=" splits into ["csrfParam"], because trailing empty
					// strings are dropped, which gives CSRFHeaderValueEmpty. If the header does
					// not start with csrfParam, the whole header is compared.
					String[] csrfArr = csrfValue.split("=");
					
					if(csrfArr.length > 0 && "csrfParam".equals(csrfArr[0]))
					{
						if(csrfArr.length > 1)
						{
							csrfValue = csrfArr[1];
						}
						else
						{
							request.setAttribute("csrfStatus", "CSRFHeaderValueEmpty");
							return;
						}
					}
				}
				
				csrfStatus = "CSRFParamOrHeaderNotExists";
				
				if(csrfValue != null)
				{
					// A token in the query string is reported as CSRFInQuery even when it matches
					// the cookie, because this check runs first.
					if((request.getQueryString() != null) && (request.getQueryString().contains("csrfParam")))
					{
						csrfStatus = "CSRFInQuery";//No I18N
					}
					else if(!SecurityUtil.isValid(csrfValue))
					{
						csrfStatus = "CSRFParamInvalid";
					}
					else if(csrfValue.equals(csrfValueFromCookie))
					{
						csrfStatus = "CSRFvalid"; //No I18N
					}
					else
					{
						csrfStatus = "CSRFMismatch";
					}
				}
				//Set to request
				request.setAttribute("csrfStatus", csrfStatus);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
