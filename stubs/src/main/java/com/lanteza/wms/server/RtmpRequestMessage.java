// Stands in for the media server (a host program that is not rebuilt here): only what the plug-in calls.
package com.lanteza.wms.server;

import com.lanteza.wms.vhost.IVHost;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * One HTTP request as the server hands it to an adapter. Type 0x03 is the server's housekeeping
 * tick on a connection; an HTTP request has any other type.
 */
public class RtmpRequestMessage
{
	private int type;
	private IVHost vhost;
	private String path;
	private Map<String, String> headers = new HashMap<String, String>();
	private String remoteAddr = null;
	private int serverPort = 0;
	private long createTime = System.currentTimeMillis();

	public RtmpRequestMessage(int type, IVHost vhost, String path)
	{
		this.type = type;
		this.vhost = vhost;
		this.path = path;
		try
		{
			// The context header is the URL after the host, without the leading '/', URL-encoded.
			if (path != null)
				headers.put("context", URLEncoder.encode(path.startsWith("/") ? path.substring(1) : path, "UTF-8"));
		}
		catch (Exception e)
		{
			throw new IllegalArgumentException(e);
		}
	}

	public int getType()
	{
		return type;
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	public String getPath()
	{
		return path;
	}

	public String getHeader(String name)
	{
		return headers.get(name.toLowerCase());
	}

	public void setHeader(String name, String value)
	{
		headers.put(name.toLowerCase(), value);
	}

	public String getRemoteAddr()
	{
		return remoteAddr;
	}

	public void setRemoteAddr(String remoteAddr)
	{
		this.remoteAddr = remoteAddr;
	}

	public int getServerPort()
	{
		return serverPort;
	}

	public void setServerPort(int serverPort)
	{
		this.serverPort = serverPort;
	}

	public long getCreateTime()
	{
		return createTime;
	}

	public void setCreateTime(long createTime)
	{
		this.createTime = createTime;
	}
}
