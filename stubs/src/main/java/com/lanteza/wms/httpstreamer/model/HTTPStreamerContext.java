// Stands in for the media server (a host program that is not rebuilt here): only what the plug-in calls.
package com.lanteza.wms.httpstreamer.model;

/**
 * The HTTP streaming state of a virtual host.
 */
public class HTTPStreamerContext
{
	private HTTPStreamerSessions sessions = new HTTPStreamerSessions();

	public HTTPStreamerSessions getSessions()
	{
		return sessions;
	}
}
