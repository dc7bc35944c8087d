// Stands in for the media server (a host program that is not rebuilt here): only what the plug-in calls.
package com.lanteza.util;

public class BufferUtils
{
	public static String encodeHexString(byte[] buf)
	{
		StringBuffer sb = new StringBuffer();
		for (byte b : buf)
			sb.append(String.format("%02X", b & 0xff));
		return sb.toString();
	}
}
