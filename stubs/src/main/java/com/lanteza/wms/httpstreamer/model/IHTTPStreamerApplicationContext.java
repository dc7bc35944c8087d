// Stands in for the media server (a host program that is not rebuilt here): only what the plug-in calls.
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;

/**
 * What an HTTP streamer keeps for one application instance. The server makes it by class with no
 * arguments, then hands it the instance.
 */
public interface IHTTPStreamerApplicationContext
{
	public void setAppInstance(IApplicationInstance appInstance);

	public IApplicationInstance getAppInstance();

	public String getStreamTypeStr();
}
