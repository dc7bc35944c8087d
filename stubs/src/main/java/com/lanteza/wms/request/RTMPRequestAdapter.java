// Stands in for the media server (a host program that is not rebuilt here): only what the plug-in calls.
package com.lanteza.wms.request;

/**
 * The licence pieces of the server. No licence is installed in this stand-in: fS always refuses,
 * and fN decodes nothing.
 */
public class RTMPRequestAdapter
{
	public static String fS(byte[] key, String signed)
	{
		throw new SecurityException("no licence is installed");
	}

	public static String fN(String hidden)
	{
		return null;
	}
}
