// Stand-in for the outside security framework, which no registry serves: the URL rules of a
// web application, read from its WEB-INF/security.xml (no file: no rules), kept per path.
package com.adventnet.iam.security;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SecurityFilterProperties
{
	private static final Map<String, SecurityFilterProperties> INSTANCES = new ConcurrentHashMap<String, SecurityFilterProperties>();

	private final Map<String, URLRule> urlRules = new HashMap<String, URLRule>();

	private SecurityFilterProperties(File securityXml)
	{
		if(!securityXml.isFile())
		{
			return;
		}
		try
		{
			NodeList urls = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(securityXml).getElementsByTagName("url");
			for(int i = 0; i < urls.getLength(); i++)
			{
				Element url = (Element) urls.item(i);
				urlRules.put(url.getAttribute("path"), new URLRule(url));
			}
		}
		catch(Exception e)
		{
			throw new IllegalStateException("Cannot read " + securityXml, e);
		}
	}

	public static SecurityFilterProperties getInstance(String webAppRealPath)
	{
		return INSTANCES.computeIfAbsent(webAppRealPath, path -> new SecurityFilterProperties(new File(path, "WEB-INF/security.xml")));
	}

	public URLRule getURLRule(String path)
	{
		return urlRules.get(path);
	}
}
