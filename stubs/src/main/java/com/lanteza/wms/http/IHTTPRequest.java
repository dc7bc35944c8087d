// Stands in for the media server (a host program that is not rebuilt here): only what the plug-in calls.
package com.lanteza.wms.http;

public interface IHTTPRequest
{
	public String getHeader(String name);

	public int getServerPort();

	public String getRemoteAddr();
}
