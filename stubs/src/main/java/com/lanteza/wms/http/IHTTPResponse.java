// Stands in for the media server (a host program that is not rebuilt here): only what the plug-in calls.
package com.lanteza.wms.http;

import java.io.OutputStream;

public interface IHTTPResponse
{
	public void setHeader(String name, String value);

	public void setResponseCode(int code);

	public OutputStream getOutputStream();

	public int getHeaderSize();
}
