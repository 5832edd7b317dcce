// Stand-in for the outside security framework, which no registry serves: a <url> of security.xml,
// with the parameter that names the operation and the rule's actions.
package com.adventnet.iam.security;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class URLRule
{
	private final String actionParamName;
	private final List<ActionRule> actionRules = new ArrayList<ActionRule>();

	URLRule(Element url)
	{
		actionParamName = url.hasAttribute("operation-param") ? url.getAttribute("operation-param") : null;
		NodeList actions = url.getElementsByTagName("action");
		for(int i = 0; i < actions.getLength(); i++)
		{
			actionRules.add(new ActionRule((Element) actions.item(i)));
		}
	}

	public String getActionParamName()
	{
		return actionParamName;
	}

	public ActionRule getActionRule(String httpMethod, String operation)
	{
		for(ActionRule actionRule : actionRules)
		{
			String method = actionRule.getCustomAttribute("method");
			if(Objects.equals(actionRule.getCustomAttribute("name"), operation) && (method == null || method.equalsIgnoreCase(httpMethod)))
			{
				return actionRule;
			}
		}
		return null;
	}
}
