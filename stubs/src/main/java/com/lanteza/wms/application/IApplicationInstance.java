// Stands in for the media server (a host program that is not rebuilt here): only what the plug-in calls.
package com.lanteza.wms.application;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.Map;

public interface IApplicationInstance
{
	public String getName();

	public String getApplicationName();

	/**
	 * The stream type: live, liverepeater-edge and the like are live, a type holding repeater is
	 * an edge, anything else (default) is VOD.
	 */
	public String getStreamType();

	public String getContentPath();

	public WMSProperties getProperties();

	public MediaStreamMap getStreams();

	/**
	 * The HTTP streamer application contexts of this instance, one a context class.
	 */
	public Map<Class<?>, IHTTPStreamerApplicationContext> getHTTPStreamerApplicationContexts();
}
