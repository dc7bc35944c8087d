// Stands in for the media server (a host program that is not rebuilt here): only what the plug-in calls.
package com.lanteza.wms.module;

public class ModuleConnect
{
	/**
	 * The server's hidden strings, by number. This stand-in holds none.
	 */
	public static String getN(int id)
	{
		return null;
	}
}
