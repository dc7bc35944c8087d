// Stands in for the media server (a host program that is not rebuilt here): only what the plug-in calls.
package com.lanteza.util;

import java.util.Map;

public class SystemUtils
{
	/**
	 * Replaces each ${name} with its value from props. Unknown names are left as they are.
	 */
	public static String expandEnvironmentVariables(String str, Map<String, String> props)
	{
		for (String name : props.keySet())
			str = str.replace("${" + name + "}", props.get(name));
		return str;
	}
}
