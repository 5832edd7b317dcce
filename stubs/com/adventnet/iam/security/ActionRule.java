// Stand-in for the outside security framework, which no registry serves: an <action> of a
// <url> in security.xml, with the attributes given on it.
package com.adventnet.iam.security;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

public class ActionRule
{
	private final Map<String, String> attributes = new HashMap<String, String>();

	ActionRule(Element action)
	{
		NamedNodeMap attrs = action.getAttributes();
		for(int i = 0; i < attrs.getLength(); i++)
		{
			attributes.put(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
		}
	}

	public String getCustomAttribute(String name)
	{
		return attributes.get(name);
	}
}
