// Stands in for the media server (a host program that is not rebuilt here): only what the plug-in calls.
package com.lanteza.wms.vhost;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;

import java.util.HashMap;
import java.util.Map;

public class VHost implements IVHost
{
	private String name;
	private String homePath;
	private HTTPStreamerContext httpStreamerContext = new HTTPStreamerContext();
	private Map<String, IApplicationInstance> appInstances = new HashMap<String, IApplicationInstance>();

	public VHost(String name, String homePath)
	{
		this.name = name;
		this.homePath = homePath;
	}

	public String getName()
	{
		return name;
	}

	public String getHomePath()
	{
		return homePath;
	}

	public HTTPStreamerContext getHTTPStreamerContext()
	{
		return httpStreamerContext;
	}

	public synchronized void addApplicationInstance(IApplicationInstance appInstance)
	{
		appInstances.put(appInstance.getApplicationName() + "/" + appInstance.getName(), appInstance);
	}

	public synchronized IApplicationInstance getApplicationInstance(String applicationName, String instanceName)
	{
		return appInstances.get(applicationName + "/" + instanceName);
	}
}
