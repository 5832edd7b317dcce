/*
 * Maps a configuration monitor type to a name from a classpath properties file, loaded once when
 * the class initialises.
 */
package com.adventnet.appmanager.server.confmonitor;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ConfMonitorUtil
{
	private static final Properties TYPE_NAMES = new Properties();

	static
	{
		try(InputStream in = ConfMonitorUtil.class.getResourceAsStream("/confmonitortypes.properties"))
		{
			TYPE_NAMES.load(in);
		}
		catch(IOException e)
		{
			throw new ExceptionInInitializerError(e);
		}
	}

	public static String getConfMonitorTypeName(String type)
	{
		// Null is answered directly because a Properties lookup throws on a null key; unknown
		// types also give null.
		return type == null ? null : TYPE_NAMES.getProperty(type);
	}
}
