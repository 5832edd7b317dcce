/*
 * Wraps a servlet request with its own editable copy of the parameters, taken once at
 * construction. Code earlier in the chain can change that copy, and every parameter getter reads
 * it instead of the wrapped request.
 */
package com.adventnet.appmanager.tomcatagent.ver5.valve;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class AMFilterableRequest extends HttpServletRequestWrapper
{
	private final Map<String, String[]> parameters = new LinkedHashMap<String, String[]>();

	public AMFilterableRequest(HttpServletRequest request)
	{
		super(request);
		for(Map.Entry<String, String[]> param : request.getParameterMap().entrySet())
		{
			// Cloning each array keeps edits from reaching the container's own map.
			parameters.put(param.getKey(), param.getValue().clone());
		}
	}

	public Map<String, String[]> getModifiableParameterMap()
	{
		return parameters;
	}

	@Override
	public String getParameter(String name)
	{
		String[] values = parameters.get(name);
		// An empty values array reads as null, the same as an absent name.
		return values == null || values.length == 0 ? null : values[0];
	}

	@Override
	public String[] getParameterValues(String name)
	{
		return parameters.get(name);
	}

	@Override
	public Enumeration<String> getParameterNames()
	{
		return Collections.enumeration(parameters.keySet());
	}

	@Override
	public Map<String, String[]> getParameterMap()
	{
		return Collections.unmodifiableMap(parameters);
	}
}
