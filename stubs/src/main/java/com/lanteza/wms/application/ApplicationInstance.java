// Stands in for the media server (a host program that is not rebuilt here): only what the plug-in calls.
package com.lanteza.wms.application;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.HashMap;
import java.util.Map;

public class ApplicationInstance implements IApplicationInstance
{
	private String applicationName;
	private String name;
	private String streamType;
	private String contentPath;
	private WMSProperties properties = new WMSProperties();
	private MediaStreamMap streams = new MediaStreamMap(this);
	private Map<Class<?>, IHTTPStreamerApplicationContext> httpStreamerApplicationContexts = new HashMap<Class<?>, IHTTPStreamerApplicationContext>();

	public ApplicationInstance(String applicationName, String name, String streamType, String contentPath)
	{
		this.applicationName = applicationName;
		this.name = name;
		this.streamType = streamType;
		this.contentPath = contentPath;
	}

	public String getName()
	{
		return name;
	}

	public String getApplicationName()
	{
		return applicationName;
	}

	public String getStreamType()
	{
		return streamType;
	}

	public String getContentPath()
	{
		return contentPath;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public MediaStreamMap getStreams()
	{
		return streams;
	}

	public synchronized Map<Class<?>, IHTTPStreamerApplicationContext> getHTTPStreamerApplicationContexts()
	{
		return httpStreamerApplicationContexts;
	}
}
