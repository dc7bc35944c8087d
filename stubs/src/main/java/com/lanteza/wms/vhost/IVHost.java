// Stands in for the media server (a host program that is not rebuilt here): only what the plug-in calls.
package com.lanteza.wms.vhost;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;

public interface IVHost
{
	public String getName();

	public String getHomePath();

	public HTTPStreamerContext getHTTPStreamerContext();

	/**
	 * The loaded application instance, or null.
	 */
	public IApplicationInstance getApplicationInstance(String applicationName, String instanceName);
}
