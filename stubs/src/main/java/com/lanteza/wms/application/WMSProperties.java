// Stands in for the media server (a host program that is not rebuilt here): only what the plug-in calls.
package com.lanteza.wms.application;

import java.util.HashMap;

/**
 * Configured properties, as the server reads them from its XML configuration.
 */
public class WMSProperties extends HashMap<String, Object>
{
	private static final long serialVersionUID = 1L;

	public String getPropertyStr(String name, String defaultValue)
	{
		Object value = get(name);
		return value == null ? defaultValue : value.toString();
	}

	public int getPropertyInt(String name, int defaultValue)
	{
		Object value = get(name);
		return value == null ? defaultValue : Integer.parseInt(value.toString().trim());
	}

	public boolean getPropertyBoolean(String name, boolean defaultValue)
	{
		Object value = get(name);
		return value == null ? defaultValue : Boolean.parseBoolean(value.toString().trim());
	}
}
