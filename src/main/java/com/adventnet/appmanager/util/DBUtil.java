/*
 * Reads values from the AM_GLOBALCONFIG name/value table over JDBC. Each call opens a fresh
 * connection, with the URL and credentials taken from system properties or built-in defaults.
 */
package com.adventnet.appmanager.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class DBUtil
{
	public static Connection getConnection() throws SQLException
	{
		return DriverManager.getConnection(System.getProperty("am.db.url", "jdbc:postgresql://localhost:5432/amdb"), System.getProperty("am.db.user", "postgres"), System.getProperty("am.db.password", ""));
	}

	public static String getGlobalConfigValue(String name) throws SQLException
	{
		try(Connection con = getConnection(); PreparedStatement ps = con.prepareStatement("SELECT VALUE FROM AM_GLOBALCONFIG WHERE NAME=?"))
		{
			ps.setString(1, name);
			try(ResultSet rs = ps.executeQuery())
			{
				// Only the first matching row is read, and a missing name gives null.
				return rs.next() ? rs.getString(1) : null;
			}
		}
	}

	public static boolean getGlobalConfigValueasBoolean(String name) throws SQLException
	{
		// A missing name, or any value other than true in any letter case, gives false.
		return Boolean.parseBoolean(getGlobalConfigValue(name));
	}
}
