// Stand-in for the outside security framework, which no registry serves.
package com.adventnet.iam.security;

public class SecurityUtil
{
	public static boolean isValid(String value)
	{
		return value != null && !value.trim().isEmpty();
	}
}
