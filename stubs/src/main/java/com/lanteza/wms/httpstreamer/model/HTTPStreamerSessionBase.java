// Stands in for the media server (a host program that is not rebuilt here): only what the plug-in calls.
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.IOPerformanceCounter;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The server's part of an HTTP streaming session; an adapter's session class extends it.
 */
public class HTTPStreamerSessionBase implements IHTTPStreamerSession
{
	/**
	 * A session not touched for this long, in ms, has ended.
	 */
	public static final long SESSION_TIMEOUT = 25000;

	protected String sessionId = null;
	protected String referrer = null;
	protected String serverIp = null;
	protected int serverPort = 0;
	protected String uri = null;
	protected String queryStr = null;
	protected String userAgent = null;
	protected String cookieStr = null;
	protected String ipAddress = null;
	protected Set<String> streamDomainStrs = new HashSet<String>();
	protected String streamName = null;
	protected String streamExt = null;
	protected IMediaStream stream = null;
	protected boolean validated = false;
	protected String liveStreamPacketizer = null;
	protected int sessionType = 0;
	protected boolean acceptSession = true;
	protected long lastTouch = System.currentTimeMillis();
	protected String userQueryStr = null;
	protected IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	protected boolean playLogged = false;

	public String getSessionId()
	{
		return sessionId;
	}

	public void setSessionId(String sessionId)
	{
		this.sessionId = sessionId;
	}

	public void setReferrer(String referrer)
	{
		this.referrer = referrer;
	}

	public void setServerIp(String serverIp)
	{
		this.serverIp = serverIp;
	}

	public void setServerPort(int serverPort)
	{
		this.serverPort = serverPort;
	}

	public void setUri(String uri)
	{
		this.uri = uri;
	}

	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}

	public void setCookieStr(String cookieStr)
	{
		this.cookieStr = cookieStr;
	}

	public void setIpAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}

	public synchronized void addStreamDomainStr(String streamDomainStr)
	{
		streamDomainStrs.add(streamDomainStr);
	}

	public synchronized void addStreamDomainStrs(List<String> streamDomainStrs)
	{
		this.streamDomainStrs.addAll(streamDomainStrs);
	}

	public synchronized boolean isValidStreamDomainStr(String streamDomainStr)
	{
		return streamDomainStrs.contains(streamDomainStr);
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public IMediaStream getStream()
	{
		return stream;
	}

	public void setStream(IMediaStream stream)
	{
		this.stream = stream;
	}

	public boolean isValidated()
	{
		return validated;
	}

	public void setValidated(boolean validated)
	{
		this.validated = validated;
	}

	public void setLiveStreamingPacketizer(String liveStreamPacketizer)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
	}

	public int getSessionType()
	{
		return sessionType;
	}

	public void setSessionType(int sessionType)
	{
		this.sessionType = sessionType;
	}

	public boolean isAcceptSession()
	{
		return acceptSession;
	}

	public void setAcceptSession(boolean acceptSession)
	{
		this.acceptSession = acceptSession;
	}

	public synchronized void touch(long timecode)
	{
		lastTouch = Math.max(lastTouch, timecode);
	}

	public synchronized boolean isActive()
	{
		return System.currentTimeMillis() - lastTouch < SESSION_TIMEOUT;
	}

	public String getUserQueryStr()
	{
		return userQueryStr;
	}

	/**
	 * The server keeps an edge's streams from the origin while a session plays them. The streams
	 * of this stand-in never time out, so there is nothing to hold.
	 */
	public void lockRepeaterStreams(List<String> streamNames, String liveStreamPacketizer, String liveStreamRepeater, String streamTypeStr)
	{
	}

	public IOPerformanceCounter getIOPerformanceCounter()
	{
		return ioPerformanceCounter;
	}

	public synchronized boolean checkAndSetPlayLogged()
	{
		boolean ret = playLogged;
		playLogged = true;
		return ret;
	}
}
