/*
 * Sends filter debug messages to a java.util.logging logger, so they appear only when FINE is
 * enabled.
 */
package com.adventnet.appmanager.logging;

import java.util.logging.Logger;

public class AMLog
{
	private static final Logger FILTER_LOG = Logger.getLogger("com.adventnet.appmanager.filter");

	public static void logFilterDebug(String message)
	{
		FILTER_LOG.fine(message);
	}
}
