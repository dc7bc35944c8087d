// Stands in for the media server (a host program that is not rebuilt here): only what the plug-in calls.
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ThreadLocalRandom;

/**
 * The server's part of an HTTP streamer adapter. The server makes the adapter by class name,
 * hands it its configuration through the setters, then calls init(); no state of this class
 * comes from field initializers.
 */
public abstract class HTTPStreamerAdapterBase
{
	/**
	 * The DVR store that a request with a bare DVR parameter reaches.
	 */
	public static final String DEFAULT_DVR_STORE_NAME = "dvr";

	protected IVHost vhost;
	protected WMSProperties properties;
	protected String liveStreamPacketizer;
	protected String liveStreamRepeater;
	private String adapterName;
	private String requestFilters;
	private Class<? extends IHTTPStreamerApplicationContext> appContextClass;

	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}

	public void setAdapterName(String adapterName)
	{
		this.adapterName = adapterName;
	}

	public String getAdapterName()
	{
		return adapterName;
	}

	public void setProperties(WMSProperties properties)
	{
		this.properties = properties;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public void setLiveStreamPacketizer(String liveStreamPacketizer)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
	}

	public void setLiveStreamRepeater(String liveStreamRepeater)
	{
		this.liveStreamRepeater = liveStreamRepeater;
	}

	/**
	 * Request paths this adapter serves: '|'-separated patterns in which '*' stands for anything.
	 */
	public void setRequestFilters(String requestFilters)
	{
		this.requestFilters = requestFilters;
	}

	public void setHTTPStreamerApplicationContextClass(Class<? extends IHTTPStreamerApplicationContext> appContextClass)
	{
		this.appContextClass = appContextClass;
	}

	public void init()
	{
		WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).info("HTTPStreamerAdapterBase.init: " + adapterName + ": " + requestFilters);
	}

	public boolean canHandle(String requestFilePath)
	{
		if (requestFilters == null)
			return false;
		for (String filter : requestFilters.split("\\|"))
		{
			StringBuffer regex = new StringBuffer();
			for (String part : filter.trim().split("\\*", -1))
				regex.append(regex.length() > 0 ? ".*" : "").append(java.util.regex.Pattern.quote(part));
			if (requestFilePath.matches(regex.toString()))
				return true;
		}
		return false;
	}

	public IHTTPStreamerApplicationContext getHTTPStreamerAppContext(IVHost vhost, String appName, String appInstanceName, String adapterName)
	{
		return getHTTPStreamerAppContext(vhost, appName, appInstanceName, adapterName, true);
	}

	/**
	 * The context of this adapter's context class for the application instance (_definst_ when
	 * none is named), made on first use when create is set; null when the instance is not loaded.
	 */
	public IHTTPStreamerApplicationContext getHTTPStreamerAppContext(IVHost vhost, String appName, String appInstanceName, String adapterName, boolean create)
	{
		IApplicationInstance appInstance = vhost.getApplicationInstance(appName, appInstanceName == null ? "_definst_" : appInstanceName);
		if (appInstance == null)
			return null;
		Map<Class<?>, IHTTPStreamerApplicationContext> contexts = appInstance.getHTTPStreamerApplicationContexts();
		synchronized (contexts)
		{
			IHTTPStreamerApplicationContext ctx = contexts.get(appContextClass);
			if (ctx == null && create)
			{
				try
				{
					ctx = appContextClass.getDeclaredConstructor().newInstance();
				}
				catch (Exception e)
				{
					throw new IllegalStateException(e);
				}
				ctx.setAppInstance(appInstance);
				contexts.put(appContextClass, ctx);
			}
			return ctx;
		}
	}

	/**
	 * The server binds its log context to the thread here; this stand-in has none.
	 */
	public void setThreadContext(IApplicationInstance appInstance)
	{
	}

	/**
	 * The string that ties a session to the streams it may play: the stream name as requested.
	 */
	public String getStreamDomainStr(IApplicationInstance appInstance, String streamName)
	{
		return streamName;
	}

	/**
	 * The DVR store named by the DVR query parameter, the default store for a bare DVR; null
	 * without one.
	 */
	public String determineDvrId(Map<String, String> queryStrMap)
	{
		String dvrId = queryStrMap.get("DVR");
		if (dvrId != null && dvrId.length() == 0)
			dvrId = DEFAULT_DVR_STORE_NAME;
		return dvrId;
	}

	public boolean isDvr(IApplicationInstance appInstance, String dvrId)
	{
		return dvrId != null;
	}

	public boolean isLive(IApplicationInstance appInstance)
	{
		return appInstance.getStreamType().contains("live");
	}

	public boolean isRepeater(IApplicationInstance appInstance)
	{
		return appInstance.getStreamType().contains("repeater");
	}

	/**
	 * mp4:<file> gives mp4; smil:<file> or a name ending .smil gives smil; any other name is a
	 * live stream (flv). The resolved name drops the prefix; it is null for an empty name.
	 */
	public HTTPStreamerStreamNameParts resolveStreamName(IHTTPStreamerSession httpSession, IApplicationInstance appInstance, boolean repeater, String streamName)
	{
		HTTPStreamerStreamNameParts parts = new HTTPStreamerStreamNameParts();
		if (streamName == null || streamName.length() == 0)
			return parts;
		parts.streamExt = "flv";
		parts.resolvedName = streamName;
		int i = streamName.indexOf(":");
		if (i > 0)
		{
			parts.streamExt = streamName.substring(0, i);
			parts.resolvedName = streamName.substring(i + 1);
		}
		else if (streamName.endsWith(".smil"))
		{
			parts.streamExt = "smil";
		}
		parts.repeaterName = parts.resolvedName;
		return parts;
	}

	public void startLiveStreamRepeat(IHTTPStreamerApplicationContext ctx, String repeaterName)
	{
		ctx.getAppInstance().getStreams().startRepeat(repeaterName);
	}

	/**
	 * Registers the session with the virtual host, under a new id when sessionId is null.
	 */
	public void createSession(IHTTPStreamerSession httpSession, IApplicationInstance appInstance, String sessionId)
	{
		HTTPStreamerSessions sessions = vhost.getHTTPStreamerContext().getSessions();
		synchronized (sessions)
		{
			if (sessionId == null)
			{
				do
					sessionId = Long.toString(ThreadLocalRandom.current().nextLong(1, Long.MAX_VALUE));
				while (sessions.getSession(sessionId) != null);
			}
			httpSession.setSessionId(sessionId);
			sessions.addSession(httpSession);
		}
	}

	public void markSessionValid(IApplicationInstance appInstance, String streamName, String streamExt, String queryStr, String protocol, IHTTPStreamerSession httpSession, String remoteAddr)
	{
		httpSession.setStreamName(streamName);
		httpSession.setStreamExt(streamExt);
		httpSession.setQueryStr(queryStr);
		httpSession.setStream(appInstance.getStreams().getStream(streamName));
		httpSession.setValidated(true);
	}

	public void notifySessionCreate(IHTTPStreamerSession httpSession, IApplicationInstance appInstance)
	{
		WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).info("HTTPStreamerAdapterBase.notifySessionCreate: " + httpSession.getSessionId() + ": " + appInstance.getApplicationName() + "/" + appInstance.getName());
	}

	public String getHTTPDate()
	{
		SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.format(new Date());
	}
}
