// Stands in for the media server (a host program that is not rebuilt here): only what the plug-in calls.
package com.lanteza.wms.httpstreamer.model;

import java.util.HashMap;
import java.util.Map;

/**
 * The HTTP streaming sessions of a virtual host, by session id.
 */
public class HTTPStreamerSessions
{
	private Map<String, IHTTPStreamerSession> sessions = new HashMap<String, IHTTPStreamerSession>();

	public synchronized IHTTPStreamerSession getSession(String sessionId)
	{
		return sessions.get(sessionId);
	}

	public synchronized void addSession(IHTTPStreamerSession httpSession)
	{
		sessions.put(httpSession.getSessionId(), httpSession);
	}
}
