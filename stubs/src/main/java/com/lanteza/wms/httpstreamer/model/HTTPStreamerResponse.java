// Stands in for the media server (a host program that is not rebuilt here): only what the plug-in calls.
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.server.RtmpResponseMessage;

import java.io.OutputStream;

public class HTTPStreamerResponse implements IHTTPResponse
{
	private RtmpResponseMessage response;

	public HTTPStreamerResponse(RtmpResponseMessage response)
	{
		this.response = response;
	}

	public void setHeader(String name, String value)
	{
		response.setHeader(name, value);
	}

	public void setResponseCode(int code)
	{
		response.setResponseCode(code);
	}

	public OutputStream getOutputStream()
	{
		return response.getBody();
	}

	public int getHeaderSize()
	{
		return response.getHeaderSize();
	}
}
