/*
 * Looks up a message in the ApplicationResources bundle and fills its placeholders, such as {0},
 * from args.
 */
package com.adventnet.appmanager.util;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public class FormatUtil
{
	public static String getString(String key, String[] args)
	{
		return MessageFormat.format(ResourceBundle.getBundle("ApplicationResources").getString(key), (Object[]) args);
	}
}
