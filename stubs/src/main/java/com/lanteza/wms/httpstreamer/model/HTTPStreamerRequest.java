// Stands in for the media server (a host program that is not rebuilt here): only what the plug-in calls.
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.server.RtmpRequestMessage;

public class HTTPStreamerRequest implements IHTTPRequest
{
	private RtmpRequestMessage request;

	public HTTPStreamerRequest(RtmpRequestMessage request)
	{
		this.request = request;
	}

	public String getHeader(String name)
	{
		return request.getHeader(name);
	}

	public int getServerPort()
	{
		return request.getServerPort();
	}

	public String getRemoteAddr()
	{
		return request.getRemoteAddr();
	}

	public RtmpRequestMessage getRTMPRequest()
	{
		return request;
	}
}
