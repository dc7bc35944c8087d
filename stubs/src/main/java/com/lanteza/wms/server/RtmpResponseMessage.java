// Stands in for the media server (a host program that is not rebuilt here): only what the plug-in calls.
package com.lanteza.wms.server;

import com.lanteza.util.FasterByteArrayOutputStream;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The HTTP response an adapter fills in; the server sends it once the adapter returns.
 */
public class RtmpResponseMessage
{
	private int responseCode = 200;
	private Map<String, String> headers = new LinkedHashMap<String, String>();
	private FasterByteArrayOutputStream body = new FasterByteArrayOutputStream();

	public int getResponseCode()
	{
		return responseCode;
	}

	public void setResponseCode(int responseCode)
	{
		this.responseCode = responseCode;
	}

	public String getHeader(String name)
	{
		return headers.get(name);
	}

	public void setHeader(String name, String value)
	{
		headers.put(name, value);
	}

	/**
	 * The size of the header lines as sent, "name: value\r\n" each.
	 */
	public int getHeaderSize()
	{
		int size = 0;
		for (Map.Entry<String, String> header : headers.entrySet())
			size += header.getKey().length() + header.getValue().length() + 4;
		return size;
	}

	public FasterByteArrayOutputStream getBody()
	{
		return body;
	}
}
