// Stands in for the media server (a host program that is not rebuilt here): only what the plug-in calls.
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.IOPerformanceCounter;

import java.util.List;

public interface IHTTPStreamerSession
{
	public String getSessionId();

	public void setSessionId(String sessionId);

	public void setReferrer(String referrer);

	public void setServerIp(String serverIp);

	public void setServerPort(int serverPort);

	public void setUri(String uri);

	public void setQueryStr(String queryStr);

	public void setUserAgent(String userAgent);

	public void setCookieStr(String cookieStr);

	public void setIpAddress(String ipAddress);

	public void addStreamDomainStr(String streamDomainStr);

	public void addStreamDomainStrs(List<String> streamDomainStrs);

	public boolean isValidStreamDomainStr(String streamDomainStr);

	public String getStreamName();

	public void setStreamName(String streamName);

	public void setStreamExt(String streamExt);

	public IMediaStream getStream();

	public void setStream(IMediaStream stream);

	public boolean isValidated();

	public void setValidated(boolean validated);

	public void setLiveStreamingPacketizer(String liveStreamPacketizer);

	public int getSessionType();

	public void setSessionType(int sessionType);

	public boolean isAcceptSession();

	public void setAcceptSession(boolean acceptSession);

	public void touch(long timecode);

	public boolean isActive();

	public String getUserQueryStr();

	public void lockRepeaterStreams(List<String> streamNames, String liveStreamPacketizer, String liveStreamRepeater, String streamTypeStr);

	public IOPerformanceCounter getIOPerformanceCounter();

	/**
	 * Returns whether the play was logged already, and marks it logged.
	 */
	public boolean checkAndSetPlayLogged();
}
