/*
 * Serves three kinds of HTTP request that arrive as RTMP request/response messages on a MINA
 * connection: a manifest (path ending "Manifest"), fragment data (".ismv"/".isma"), and the
 * clientaccesspolicy.xml file. service either handles the request or, for request type 0x03, does
 * housekeeping: it replays a parked request or closes idle and stalled connections. onManifest and
 * onISMVData each resolve the application instance, stream name and HTTP session, then take
 * content from a VOD index, one live packetizer, a SMIL playlist of packetizers, or a DVR store.
 * When the content is not ready, they park the request on the connection's RtmpSessionInfo for a
 * later replay; otherwise they write it or set 403/404. HTTP sessions are attached to the
 * RtmpSessionInfo so that later housekeeping calls can touch them.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkCreator;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrPlayerAdapter;
import com.lanteza.wms.dvr.IDvrStore;
import com.lanteza.wms.http.HTTPCrossdomainHandler;
import com.lanteza.wms.http.HTTPRequestAdapter;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.dvr.DvrPlayerAdapterSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.IHTTPStreamerSmoothStreamerIndex;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriter;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriterContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriterMedia;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylistEntry;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomTreeToBytes;
import com.lanteza.wms.parsers.atom.IAtom;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.IoSession;

public class HTTPStreamerAdapterSmoothStreamer extends HTTPStreamerAdapterBase
{
	/**
	 * Static, so it switches verbose output on for every instance at once; it prints to standard
	 * out, and canHandle also logs through the logger.
	 */
	public static boolean doDebug = false;

	/**
	 * Milliseconds. The cached policy text is reused until the request timecode is more than this
	 * far past the last read of an existing file.
	 */
	public static final int CLIENTACCESSPOLICY_READ_FREQUENCY = 5000;

	/**
	 * Prefix used in the String.format log line of the DVR fragment lookup.
	 */
	public static final String CLASSNAME = "HttpStreamerAdapterSmoothStreamer";
	/**
	 * Path template whose ${...} variables are expanded once, in getClientAccessPolicyFile, from
	 * the vhost name and home path; init may replace it with the "clientAccessPolicyPath"
	 * property.
	 */
	protected String clientAccessPolicyPath = "${com.lanteza.wms.context.VHostConfigHome}/conf/clientaccesspolicy.xml";
	/**
	 * Set after the first expansion so that the already expanded path is not passed through
	 * variable expansion again.
	 */
	protected boolean  clientAccessPolicyResolved = false;
	
	/**
	 * Timecode of the last read of an existing policy file; -1 means no read yet.
	 */
	protected long lastClientAccessPolicyRead = -1L;
	/**
	 * Last text read from the policy file; a failed read or a deleted file leaves the previous
	 * text in place and it keeps being served.
	 */
	protected String clientAccessPolicyStr = null;
	
	/**
	 * Taken from the root logger's debug setting in init.
	 */
	protected boolean debugLog = false;
	/**
	 * Milliseconds a parked request may age, counted from its creation time, before a replay that
	 * parks it again ends in a 404.
	 */
	protected int requestTimeout = 12000;
	/**
	 * Milliseconds of idle time before service closes a connection whose last request sent
	 * "Connection: close".
	 */
	protected int tcpTimeToLive = 500;
	/**
	 * Milliseconds of idle time before a keep-alive connection is closed; also how long the count
	 * of queued write bytes may stay unchanged before the connection counts as stalled.
	 */
	protected int tcpKeepAliveTimeout = 5000;
	
	/**
	 * One fragment request still in flight: its fragment type and the start timecode used as its
	 * key, printed by dumpDebugRequests.
	 */
	class DebugRequest
	{
		int type = 0;
		String requestId = null;
	}
	/**
	 * In-flight debug requests of one session id, keyed by request id.
	 */
	class DebugSession
	{
		Map<String, DebugRequest> debugRequests = new HashMap<String, DebugRequest>();
		String sessionId = null;
	}
	/**
	 * Prints the in-flight debug requests about once a second for as long as the process runs; it
	 * catches and prints any exception so the loop keeps going.
	 */
	class DebugThread extends Thread
	{
		public void run()
		{
			System.out.println("DebugThread.start");
			while(true)
			{
				try
				{
					dumpDebugRequests();
					Thread.sleep(1000);
				}
				catch (Exception e)
				{
					System.out.println("DebugThread: "+e.toString());
				}
			}
		}
	}
	/**
	 * Session id to DebugSession. Every access synchronizes on the map itself, and all debug
	 * tracking in onISMVData is skipped while it is null.
	 */
	private Map<String, DebugSession> debugRequests = null;
	private DebugThread debugThread = null;

    /**
     * Used only by onManifest, to check that a DVR manifest is ready and non-empty and to build
     * it.
     */
    private IDvrPlayerAdapter dvrPlayerAdapter = new DvrPlayerAdapterSmoothStreaming();

	/**
	 * Runs a licence check on entries read from MediaStreamBase.sinfo before the adapter can be
	 * used. Any exception raised by that check, including a missing or wrongly typed entry,
	 * becomes a LicensingException.
	 */
	public HTTPStreamerAdapterSmoothStreamer() throws LicensingException
	{
		super();

		try{
			String s = (String)MediaStreamBase.sinfo.get("s");
			byte[] k = ((BigInteger)MediaStreamBase.sinfo.get("k")).toByteArray();
			if(RTMPRequestAdapter.fS(k, s).indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(0x74))) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0x00)));
		}
		catch(Exception e)
		{
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0x00)));
		}
		
		// The debug thread starts only when the debug map has been created.
		if (debugRequests != null)
		{
			debugThread.start();
		}
 	}
	
	/**
	 * super.init must run first because the properties read here come from the base class; each
	 * setting keeps its field default when the property is absent.
	 */
	public void init()
	{
		super.init();
		this.clientAccessPolicyPath = this.properties.getPropertyStr("clientAccessPolicyPath", this.clientAccessPolicyPath);
		this.requestTimeout = getProperties().getPropertyInt("requestTimeout", this.requestTimeout);
		this.tcpTimeToLive = getProperties().getPropertyInt("tcpTimeToLive", this.tcpTimeToLive);
		this.tcpKeepAliveTimeout = getProperties().getPropertyInt("tcpKeepAliveTimeout", this.tcpKeepAliveTimeout);
		this.debugLog = WMSLoggerFactory.getLogger(null).isDebugEnabled();
	}

    /**
     * Removes the query string before the base-class path match, so "vod/clip.ism/Manifest?a=1" is
     * tested as "vod/clip.ism/Manifest".
     */
    public boolean canHandle(String requestFilePath)
    {
    	int queryStrIndex = requestFilePath.indexOf("?");
    	if (queryStrIndex >= 0)
    	{
    		requestFilePath = requestFilePath.substring(0, queryStrIndex);
    	}
        boolean res = super.canHandle(requestFilePath);
        if (doDebug)
        {
	        WMSLoggerFactory.getLogger(null).info("HTTPStreamerAdapterSmoothStreamer.canHandle["+requestFilePath+"]: "+res);
        }
        return res;
    }

	/**
	 * Builds one "  session:request:type" line for each tracked request while holding the map
	 * lock, and prints only after the lock is released so console output does not block request
	 * threads.
	 */
	public void dumpDebugRequests()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("dumpDebugRequests:\n");
		synchronized (debugRequests)
		{
			for(String sessionId : debugRequests.keySet())
			{
				DebugSession debugSession = debugRequests.get(sessionId);
				if (debugSession == null)
					continue;
				for(String requestId : debugSession.debugRequests.keySet())
				{
					DebugRequest debugRequest = debugSession.debugRequests.get(requestId);
					sb.append("  "+sessionId+":"+requestId+":"+debugRequest.type+"\n");
				}
			}
		}
		if (sb.length() > 0)
			System.out.println(sb.toString());
	}
    
	/**
	 * Type 0x03 carries no content of its own here. It either replays the request parked on this
	 * connection or, when none is parked, decides whether to close the connection and keeps its
	 * HTTP sessions alive. Any other type is handled as a normal request.
	 */
	public void service(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		// One timecode serves the whole call, so timeout checks, idle checks and session touches
		// all compare against the same instant.
		long timecode = System.currentTimeMillis();

		if (request.getType() == 0x03)
		{
			RtmpSessionInfo	rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute("wmsSessionInfo");
			// Taking the parked request clears it first, so a replay that is still not ready parks
			// a fresh one instead of finding the old one again.
			RtmpRequestMessage pendingRequest = rtmpSessionInfo.getAndClearPendingRequest();
			if (pendingRequest != null)
			{
				serviceMsg(timecode, session, pendingRequest, response);

				// A request parked again is dropped once its age since first creation exceeds
				// requestTimeout. Example: created at 1000, now 14000, age 13000 > 12000, so it is
				// cleared and answered with 404.
				if (rtmpSessionInfo.isPendingRequest())
				{
					long timeSittingInQueue = timecode - pendingRequest.getCreateTime();
					if (timeSittingInQueue > requestTimeout)
					{
			        	WMSLoggerFactory.getLogger(null).warn("HTTPStreamerAdapterSmoothStreamer.service: Request timeout: "+requestTimeout);
						rtmpSessionInfo.getAndClearPendingRequest();
						response.setResponseCode(404);
					}
				}
			}
			else
			{
				// Idle time is measured from the connection's last I/O, not from the last request.
				long lastIoTime = session.getLastIoTime();
				boolean closeSession = false;
				long idleTime = (timecode - lastIoTime);
				long bytesToWrite = session.getScheduledWriteBytes();
				
				// With nothing queued, stall tracking is reset to -1. The idle limit then depends
				// on the client's last Connection header: with defaults, 500 ms for "close" and
				// 5000 ms otherwise.
				if (bytesToWrite <= 0)
				{
					rtmpSessionInfo.setLastBytesToWriteBytes(-1L);
					if (rtmpSessionInfo.isCloseOnIdle())
					{
						if (idleTime >= tcpTimeToLive)
						{
							session.close();
							closeSession = true;
						}
					}
					else
					{
						if (idleTime >= tcpKeepAliveTimeout)
						{
							session.close();
							closeSession = true;
						}
					}
				}
				else
				{
					// Bytes still queued count as a stall only if the queued count matches the one
					// seen on the previous check. Example: 3000 bytes first seen at t=0 and still
					// 3000 at t=5001 exceeds 5000, so the connection is closed. Any change in the
					// count restarts the timer from now.
					long lastBytesToWriteBytes = rtmpSessionInfo.getLastBytesToWriteBytes();
					long lastBytesToWriteTimecode = rtmpSessionInfo.getLastBytesToWriteTimecode();
					if (lastBytesToWriteBytes != -1 && lastBytesToWriteBytes == bytesToWrite)
					{
						long timeSittingInQueue = timecode - lastBytesToWriteTimecode;
						if (timeSittingInQueue > tcpKeepAliveTimeout)
						{
							session.close();
							closeSession = true;
						}
					}
					else
					{
						rtmpSessionInfo.setLastBytesToWriteBytes(bytesToWrite);
						rtmpSessionInfo.setLastBytesToWriteTimecode(timecode);
					}
				}
				
				// Touching every HTTP session tied to the connection keeps an open but quiet
				// connection from letting its sessions time out.
				if (!closeSession)
				{
					Set<IHTTPStreamerSession> httpSessions = rtmpSessionInfo.getHTTPSession();
					for (IHTTPStreamerSession httpSession:httpSessions)
					{
						httpSession.touch(timecode);
					}
				}
			}
		}
		else
		{
			serviceMsg(timecode, session, request, response);
		}
	}

	/**
	 * Routes by the path suffix once the query string is removed. A path matching no suffix writes
	 * nothing, and any exception is logged rather than passed back to service.
	 */
	public void serviceMsg(long timecode, IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
	{
        try
    	{
        	RtmpSessionInfo	rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute("wmsSessionInfo");
	        String requestFileString = request.getPath();
	        int i = requestFileString.indexOf("?");
	        if (i >= 0)
	        	requestFileString = requestFileString.substring(0, i);
	        
	        HTTPStreamerRequest httpReq = new HTTPStreamerRequest(request);
	        HTTPStreamerResponse httpRes = new HTTPStreamerResponse(response);

	        IVHost vhost = request.getVHost();

	        // Each request overwrites the close-on-idle flag, so only the most recent request's
	        // Connection header decides which idle limit service applies.
	        String connStr = httpReq.getHeader("connection");
	        boolean closeOnIdle = false;
	        if (connStr != null && connStr.equalsIgnoreCase("close"))
	        {
	        	closeOnIdle = true;
	        }
	        rtmpSessionInfo.setCloseOnIdle(closeOnIdle);
	        
	        if (requestFileString.endsWith("Manifest"))
	        {
	            onManifest(timecode, session, vhost, httpReq, httpRes);
	        }
	        else if (requestFileString.endsWith(".ismv") || requestFileString.endsWith(".isma"))
	        {
	            onISMVData(timecode, session, vhost, httpReq, httpRes);
	        }
	        else if (requestFileString.endsWith("clientaccesspolicy.xml"))
	        {
	        	onClientAccessPolicy(timecode, session, vhost, httpReq, httpRes);
	        }
    	}
    	catch (Exception e)
    	{
        	WMSLoggerFactory.getLogger(HTTPRequestAdapter.class).error("HTTPStreamerAdapterSmoothStreaming.service: "+e.toString());
        	e.printStackTrace();
    	}
    }
	
	//	
	// clientaccesspolicy.xml
	//
	public File getClientAccessPolicyFile()
	{
		// Expansion uses the adapter's own vhost field, not a request's vhost. While that field is
		// null, the unexpanded path is returned and expansion is tried again on the next call.
		if (!clientAccessPolicyResolved && vhost != null)
		{
			Map<String, String> props = new HashMap<String, String>();
			props.put("com.lanteza.wms.context.VHost", vhost.getName());
			props.put("com.lanteza.wms.context.VHostConfigHome", vhost.getHomePath());
			clientAccessPolicyPath = SystemUtils.expandEnvironmentVariables(clientAccessPolicyPath, props);
			clientAccessPolicyResolved = true;
		}
		return new File(clientAccessPolicyPath);
	}

	/**
	 * Serves the policy file from an in-memory copy refreshed at most every
	 * CLIENTACCESSPOLICY_READ_FREQUENCY ms. It answers 404 when no non-empty text has ever been
	 * read.
	 */
	public void onClientAccessPolicy(long timecode, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
        try
    	{
	        // Example: with a read at 10000, a request at 14000 uses the cache and one at 15001
	        // reads the file again.
	        if (clientAccessPolicyStr == null || timecode - lastClientAccessPolicyRead > CLIENTACCESSPOLICY_READ_FREQUENCY)
	        {
	        	File clientAccessPolicyFile = getClientAccessPolicyFile();
		        // When the file does not exist, the read time is not updated, so every following
		        // request checks the file again until it appears.
		        if(clientAccessPolicyFile.exists())
		        {
					BufferedReader in = null;
			        
					try
					{
						StringBuffer clientAccessPolicy = new StringBuffer();

						in = new BufferedReader(new FileReader(clientAccessPolicyFile));
			            String str;
			            // readLine drops line terminators and each line gets "\n" back, so CRLF
			            // files are served with LF and always end in a newline.
			            while ((str = in.readLine()) != null)
			            	clientAccessPolicy.append(str+"\n");
			            clientAccessPolicyStr = clientAccessPolicy.toString();
					}
					catch(Exception e)
					{
					}
					finally
					{
						if (in != null)
						{
							try{in.close();}catch(Exception e){}
						}
					}
					
					// Stamped even when the read threw, so a failed read is not retried for
					// another 5000 ms.
					lastClientAccessPolicyRead = timecode;
		        }
	        }
	        
	        // A missing or zero-length policy is answered with 404 rather than an empty XML body.
	        boolean valid = true;
	        
	        if (clientAccessPolicyStr == null)
	        {
	        	valid = false;
	        }
	        else if (clientAccessPolicyStr.length() == 0)
	        {
	        	valid = false;
	        }
	        
	        try
			{
				if (valid)
				{
			        resp.setHeader("Content-Type", "text/xml");
			        resp.setHeader("Cache-Control", "no-cache");
			        resp.setHeader("Connection", "Keep-Alive");
			        // getBytes uses the platform default charset, so non-ASCII characters in the
			        // file depend on that setting.
			        resp.getOutputStream().write(clientAccessPolicyStr.getBytes());
				}
				else
				{
			    	resp.setResponseCode(404);
				}
			}
			catch (Exception e)
			{
	        	WMSLoggerFactory.getLogger(HTTPCrossdomainHandler.class).error("HTTPCrossdomainHandler.onClientAccessPolicy: "+e.toString());
			}
    	}
    	catch (Exception e)
    	{
        	WMSLoggerFactory.getLogger(HTTPRequestAdapter.class).error("HTTPStreamerAdapterSmoothStreaming.onClientAccessPolicy: "+e.toString());
        	e.printStackTrace();
    	}
    }

	/**
	 * Builds and registers a new session from the request headers: referrer, host and port,
	 * decoded path and query, user agent, cookies and client address.
	 */
	protected IHTTPStreamerSession createSession(IHTTPRequest httpReq, IApplicationInstance appInstance, String sessionId, String streamDomainStr)
	{
        IHTTPStreamerSession httpSession = new HTTPStreamerSessionSmoothStreamer();

        httpSession.setReferrer(httpReq.getHeader("referrer"));
        // A Host header "host:8080" gives server IP "host" and port 8080. An unparsable port keeps
        // the request's server port, but the suffix is still removed from the IP.
        String serverIp = httpReq.getHeader("host");
        int serverPort = httpReq.getServerPort();
        if (serverIp != null)
        {
	        int ix = serverIp.indexOf(":");
	        if (ix >= 0)
	        {
	        	try
	        	{
	        		serverPort = Integer.parseInt(serverIp.substring(ix + 1));
	        	}
	        	catch (Exception e)
	        	{
	        	}
	        	serverIp = serverIp.substring(0, ix);
	        }
        }
        httpSession.setServerIp(serverIp);
        httpSession.setServerPort(serverPort);
        // The "context" header holds the request path. It is split at the first '?' only when that
        // index is greater than 0, so a path that begins with '?' stays whole and the query is
        // left null.
        String context = httpReq.getHeader("context");
        String queryStr = null;
        if (context != null)
        {
        	context = HTTPStreamerUtils.urlDecode(context);
        	int queryStrIndex = context.indexOf("?");
			if (queryStrIndex > 0)
			{
				queryStr = context.substring(queryStrIndex + 1);
				context = context.substring(0, queryStrIndex);
			}
        }
        httpSession.setUri(context);
		httpSession.setQueryStr(queryStr);
        httpSession.setUserAgent(httpReq.getHeader("user-agent"));
        httpSession.setCookieStr(httpReq.getHeader("cookie"));
        httpSession.setIpAddress(httpReq.getRemoteAddr());
        
        // Recording the stream domain here lets the isValidStreamDomainStr checks in onManifest
        // and onISMVData pass for this stream.
        httpSession.addStreamDomainStr(streamDomainStr);
        
        // Hands the session to the base-class overload under the given id; onManifest passes null
        // and onISMVData passes the id taken from the fragment URL.
        createSession(httpSession, appInstance, sessionId);
        
        return httpSession;
	}

	/**
	 * rc marks that a response was written, including 403; pending marks content that is not ready
	 * yet. The finally block parks the request when pending is set, answers 404 when neither flag
	 * is set, and leaves the response as it is when rc is set.
	 */
	public void onManifest(long timecode, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		boolean rc = false;
		boolean pending = false;
		
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute("wmsSessionInfo");
		try
		{
			String context = req.getHeader("context");
			if (context == null)
				return;
			
			context = HTTPStreamerUtils.urlDecode(context);
			if (doDebug)
				System.out.println("onManifest: "+context);
	        // Parses the decoded path into application, instance, stream name and query string.
	        SmoothStreamingURL url = new SmoothStreamingURL(context, true);
	        if (url == null)
				return;
	        
	        String requestedAppName = url.getAppName();
	        String requestedAppInstanceName = url.getAppInstanceName();
	        String requestedStreamName = url.getStreamName();
			String queryStr = url.getQueryStr();
			// The query is split and reassembled so the {query} placeholder later gets the
			// normalized form; the DVR id is also taken from these parameters.
			Map<String, String> queryStrMap = HTTPUtils.splitQueryStr(queryStr);
			String query = HTTPUtils.assembleQueryStr(queryStrMap);
	        String dvrMediaCacheId = determineDvrId(queryStrMap);

			// connect to the app instance.
			IHTTPStreamerApplicationContext ctx = getHTTPStreamerAppContext(vhost, requestedAppName, requestedAppInstanceName, this.getAdapterName(), true);
	        // Returning here leaves rc and pending false, so the finally block answers 404.
	        if (ctx == null)
	        {
		        WMSLoggerFactory.getLogger(HTTPStreamerAdapterSmoothStreamer.class).warn("HTTPStreamerAdapterSmoothStreamer.onManifest: Application context not loaded ["+context+"]: "+requestedAppName+"/"+requestedAppInstanceName);
				return;
	        }
	        // Stays null for other context types, in which case the minimum playlist duration
	        // falls back to 20000 ms.
	        HTTPStreamerApplicationContextSmoothStreamer smoothStreamingAppContext = null;
	        if (ctx instanceof HTTPStreamerApplicationContextSmoothStreamer)
	        {
	        	smoothStreamingAppContext = (HTTPStreamerApplicationContextSmoothStreamer)ctx;
	        }
	        
	        IApplicationInstance appInstance = ctx.getAppInstance();
	
	        setThreadContext(appInstance);

	        String streamDomainStr = this.getStreamDomainStr(appInstance, requestedStreamName);
			boolean dvr = isDvr(appInstance, dvrMediaCacheId);
	        boolean live = isLive(appInstance);
	        boolean repeater = isRepeater(appInstance); 
	        
	        // Supplies the resolved name, extension and repeater name. A null resolved name skips
	        // all of the work below and the request ends in 404.
	        HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(null, appInstance, repeater, requestedStreamName); 
	        if (streamNameParts.resolvedName != null)
	        {
		        ILiveStreamPacketizer liveStreamPacketizer = null;
		        SmoothStreamingLivePlaylist livePlaylist = null;
		        
		        boolean playlist = false;
		        if (live)
		        {
			        MediaStreamMap streams = appInstance.getStreams();

			        // A "smil" extension marks a multi-bitrate live playlist whose entries each
			        // name a separate stream.
			        playlist = streamNameParts.streamExt.equals("smil");
			        int minPlaylistDuration = smoothStreamingAppContext != null ? smoothStreamingAppContext.getMinPlaylistStartDuration() : 20000;
			        
		        	if (playlist)
			        {
				        livePlaylist = LiveStreamPacketizerSmoothStreamerUtils.parseLivePlaylist(ctx, streamNameParts.resolvedName, streamNameParts.streamExt);
				        if (livePlaylist == null)
				        {
					        WMSLoggerFactory.getLogger(HTTPStreamerAdapterSmoothStreamer.class).warn("HTTPStreamerAdapterSmoothStreaming.onManifest: Playlist cound not be parsed: "+context);
							return;
				        }

		        		// First pass: check that every playlist entry is ready. A missing
		        		// packetizer means pending on a repeater, where the stream may still be
		        		// starting, but a logged 404 otherwise. A packetizer holding less than
		        		// minPlaylistDuration also means pending. An entry whose name cannot be
		        		// resolved stops the check without marking the playlist unresolved.
		        		boolean resolvedAllBitrates = true;
		        		
		        		for(String bitrate : livePlaylist.getBitrates())
		        		{
		        			SmoothStreamingLivePlaylistEntry entry = livePlaylist.get(bitrate);
					        HTTPStreamerStreamNameParts streamNameParts2 = resolveStreamName(null, appInstance, repeater, entry.getStreamName()); 
					        if (streamNameParts2.resolvedName == null)
					        {
						        break;
					        }
					        
							if (repeater)
								startLiveStreamRepeat(ctx, streamNameParts2.repeaterName);
							
					        ILiveStreamPacketizer liveStreamPacketizer2 = streams.getLiveStreamPacketizer(streamNameParts2.resolvedName, this.liveStreamPacketizer, false);
					        if (liveStreamPacketizer2 == null)
					        {
					        	if (!repeater)
						        	WMSLoggerFactory.getLogger(HTTPStreamerAdapterSmoothStreamer.class).warn("HTTPStreamerAdapterSmoothStreaming.onManifest: LiveStreamPacketizer not found ["+streamNameParts2.resolvedName+"]: "+this.liveStreamPacketizer);
					        	else
					        		pending = true;
					        	
					        	resolvedAllBitrates = false;
					        	continue;
					        }

					        // The cast assumes packetizers found under this adapter's packetizer
					        // name are the smooth-streaming type.
					        if (!((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer2).testPlaylistDuration(minPlaylistDuration))
					        {
					        	pending = true;
					        	resolvedAllBitrates = false;
					        }
		        		}
		        		
				        if (!resolvedAllBitrates)
				        	return;
			        }
		        	else
		        	{
		        		// DVR streams skip the packetizer checks; their readiness is checked later
		        		// through dvrPlayerAdapter.
		        		if (!dvr)
		        		{
				        	if (streamNameParts.resolvedName == null)
				        	{
				        		// there is no source Stream...
				        		return;
				        	}
							if (repeater)
								startLiveStreamRepeat(ctx, streamNameParts.repeaterName);
				                    	        	
					        liveStreamPacketizer = streams.getLiveStreamPacketizer(streamNameParts.resolvedName, this.liveStreamPacketizer, false);
					        if (liveStreamPacketizer == null)
					        {
					        	if (!repeater)
						        	WMSLoggerFactory.getLogger(HTTPStreamerAdapterSmoothStreamer.class).warn("HTTPStreamerAdapterSmoothStreaming.onManifest: LiveStreamPacketizer not found ["+context+"]: "+this.liveStreamPacketizer);
					        	else
					        		pending = true;
								return;
					        }

					        if (!((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).testPlaylistDuration(minPlaylistDuration))
					        {
					        	pending = true;
								return;
					        }
		        		}
		        	}
		        }
		        
		        // Manifest requests carry no session id, so each one creates and registers a new
		        // session.
		        IHTTPStreamerSession httpSession = null;
		        boolean created = false;
		        if (httpSession == null)
		        {
		        	created = true;
		        	httpSession = createSession(req, appInstance, null, streamDomainStr);
		        }
		        if (created)
		        {
		        	httpSession.setStreamExt(streamNameParts.streamExt);
		        	httpSession.setStreamName(streamNameParts.resolvedName);
		        }
		        if (httpSession == null)
		        {
			        WMSLoggerFactory.getLogger(HTTPStreamerAdapterSmoothStreamer.class).warn("HTTPStreamerAdapterSmoothStreamer.onManifest: Should not get here ["+context+"]: "+requestedAppName+"/"+requestedAppInstanceName);
			        return;
		        }

		        // Attaching the session to the connection lets housekeeping calls in service touch
		        // it.
		        rtmpSessionInfo.addHTTPSession(httpSession);
		        
		        // Validation runs once per session and records the resolved stream, extension,
		        // query and client address.
		        if (!httpSession.isValidated())
		        {
			        httpSession.setLiveStreamingPacketizer(this.liveStreamPacketizer);
		        	markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, queryStr, "smoothstreaming", httpSession, req.getRemoteAddr());
			        // session type: 1 = live, 2 = VOD
			        httpSession.setSessionType(live ? 1 : 2);
		        }
		        
		        if (created)
		        {
			        // Creation is announced only after validation, so listeners see a validated
			        // session.
			        notifySessionCreate(httpSession, appInstance);
		        }

		        // Both 403 paths set rc so the finally block does not turn them into 404.
		        if (!httpSession.isAcceptSession())
		        {
					resp.setResponseCode(403);
					rc = true;
		            return;	        	
		        }
		        if (!httpSession.isValidStreamDomainStr(streamDomainStr))
		        {
					resp.setResponseCode(403);
					rc = true;
		            return;	        	
		        }

		        httpSession.touch(timecode);
				// The parsed playlist is kept on the session because onISMVData reads it from
				// there to pick a packetizer for each fragment.
				if (playlist)
					((HTTPStreamerSessionSmoothStreamer)httpSession).setLivePlaylist(livePlaylist);
				
				// An inactive session gets nothing written and, through finally, a 404.
				if (!httpSession.isActive())
	            	return;
		    	
            	// The session's user query is appended after the request query. Example: "a=1"
            	// with "t=x" gives "a=1&t=x", and an empty query gives just "t=x".
            	String userQueryStr = httpSession.getUserQueryStr();
            	if (userQueryStr != null)
            	{
            		if (query.length() > 0)
            			query += "&";
            		query += userQueryStr;
            	}

				String xml = "";
				
				boolean replaceParams = true;
				
		        // A VOD manifest comes straight from the session's index; the index stream names
		        // are added to the session's allowed domains for later fragment requests.
		        if(!live)
		        {
			        IHTTPStreamerSmoothStreamerIndex index = ((HTTPStreamerSessionSmoothStreamer)httpSession).getIndex(httpSession, ctx, streamNameParts.streamExt, streamNameParts.resolvedName);
			        if (index == null)
			        	return;

			        httpSession.addStreamDomainStrs(index.getStreamNames());
			        xml = index.getPlaylistStr();
		        }
		        else if (live)
		        {
		        	if (playlist)
			        {
		        		if (livePlaylist != null)
		        		{
							// The header, StreamIndex, sample, data and protection parts all come
							// from the single packetizer chosen as the audio source; only the
							// video QualityLevel parts are collected from every rendition.
							String xmlSMH = "";
							
					        boolean xmlIsVideo = false;
					        String xmlStreamIndexVideo = "";
					        String xmlQualityLevelVideo = "";
					        String xmlSamplesVideo = "";
							
							boolean xmlIsAudio = false;
							boolean xmlIsData = false;
							boolean xmlIsProtection = false;
							String xmlStreamIndexAudio = "";
							String xmlQualityLevelAudio = "";
							String xmlSamplesAudio = "";
							String xmlData = "";
							String xmlProtection = "";
							
				            MediaStreamMap streams = appInstance.getStreams();
				            Set<String> bitrates = livePlaylist.getBitrates();

				            Map<String, String> playlistBitrates = new HashMap<String, String>();
				            boolean remapPlaylistBitrates = true;
				            
				            boolean smoothStreamingUseSMILBitrates = ((HTTPStreamerApplicationContextSmoothStreamer)ctx).isSmoothStreamingUseSMILBitrates();
				            
			        		String audioMediaId = null;
				            String playlistAudioStreamName = livePlaylist.getAudioStreamName();

			        		String firstMediaId = null;
				        	// First pass: pick the audio source and compute the bitrate labels.
				        	// The audio source is the entry whose resolved name equals the
				        	// playlist's audio stream, or else the first playable entry. With SMIL
				        	// bitrates, each label is the SMIL key; otherwise it is the
				        	// packetizer's measured video bitrate. Example: 790000 and 1480000
				        	// measured give two distinct labels, but two entries both measuring
				        	// 800000 collide and cancel remapping.
				        	for(String bitrate : bitrates)
				        	{
				        		SmoothStreamingLivePlaylistEntry entry = livePlaylist.get(bitrate);

				        		HTTPStreamerStreamNameParts streamNameParts2 = resolveStreamName(httpSession, appInstance, repeater, entry.getStreamName());
				        		if (streamNameParts2.resolvedName == null)
				        			break;
				        		
								ILiveStreamPacketizer liveStreamPacketizer2 = streams.getLiveStreamPacketizer(streamNameParts2.resolvedName, this.liveStreamPacketizer, false);
					        	if (liveStreamPacketizer2 == null)
					        		continue;

					        	LiveStreamPacketizerSmoothStreaming liveStreamPacketizerSmoothStreaming = (LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer2;

					        	String mediaId = streamNameParts2.resolvedName;
				        		if (firstMediaId == null)
				        			firstMediaId = mediaId;
				        		
				        		if (mediaId.equals(playlistAudioStreamName))
				        			audioMediaId = streamNameParts2.resolvedName;
				        		
					        	String playlistBitrateKey = smoothStreamingUseSMILBitrates ? bitrate : liveStreamPacketizerSmoothStreaming.getVideoBitrate()+"";
				        		if (!playlistBitrates.containsValue(playlistBitrateKey))
					        		playlistBitrates.put(bitrate, playlistBitrateKey);
				        		else 
				        			remapPlaylistBitrates = false;
				        	}

				        	if (remapPlaylistBitrates)
				        	{
				            	// The second loop reads getBitrates() after this call, so the
				            	// labels written into {videobitrate} are the ones this remapping
				            	// leaves.
				            	livePlaylist.remapBitrates(playlistBitrates);
				        	}
				        	
				        	if (audioMediaId == null)
				        		audioMediaId = firstMediaId;
				        	
				            // Second pass: each rendition's QualityLevel template gets its label
				            // and a running Index. Entries with no packetizer are skipped without
				            // using up an index, so the third playable entry gets Index="2".
				            int videoIndex = 0;
				        	for(String bitrate : livePlaylist.getBitrates())
				        	{
				        		SmoothStreamingLivePlaylistEntry entry = livePlaylist.get(bitrate);

				        		HTTPStreamerStreamNameParts streamNameParts2 = resolveStreamName(httpSession, appInstance, repeater, entry.getStreamName());
				        		if (streamNameParts2.resolvedName == null)
				        			break;
				        		
								ILiveStreamPacketizer liveStreamPacketizer2 = streams.getLiveStreamPacketizer(streamNameParts2.resolvedName, this.liveStreamPacketizer, false);
					        	if (liveStreamPacketizer2 == null)
					        		continue;

					        	LiveStreamPacketizerSmoothStreaming liveStreamPacketizerSmoothStreaming = (LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer2;

					        	String thisXMLQualityLevelVideo = liveStreamPacketizerSmoothStreaming.getXMLQualityLevelVideo();
					        	thisXMLQualityLevelVideo = thisXMLQualityLevelVideo.replace("{videobitrate}", bitrate);
					        	thisXMLQualityLevelVideo = thisXMLQualityLevelVideo.replace("Index=\"0\"", "Index=\""+videoIndex+"\"");
					        	videoIndex++;
					        	
					        	// Only the audio-source packetizer supplies the video sample
					        	// timeline, so every video quality level in the manifest shares
					        	// that stream's timeline.
					        	if (streamNameParts2.resolvedName.equals(audioMediaId))
					        	{
						        	xmlIsVideo = liveStreamPacketizerSmoothStreaming.isXMLIsVideo();
						        	xmlIsAudio = liveStreamPacketizerSmoothStreaming.isXMLIsAudio();
						        	xmlIsData = liveStreamPacketizerSmoothStreaming.isXMLIsData();
						        	xmlIsProtection = liveStreamPacketizerSmoothStreaming.isXMLIsProtection();
						        	
						        	String thisXMLQualityLevelAudio = liveStreamPacketizerSmoothStreaming.getXMLQualityLevelAudio();
						        	int audioBitrate = liveStreamPacketizerSmoothStreaming.getAudioBitrate();
						        	String audioBitrateStr = audioBitrate+"";
						        	// The SMIL audio bitrate replaces the measured one only when
						        	// SMIL bitrates are enabled and the playlist gives an audio
						        	// bitrate.
						        	if (smoothStreamingUseSMILBitrates && livePlaylist.getAudioBitrate() != null)
						        	{
						        		audioBitrateStr = livePlaylist.getAudioBitrate();
						        	}
						        	thisXMLQualityLevelAudio = thisXMLQualityLevelAudio.replace("{audiobitrate}", audioBitrateStr);
						        	
					        		xmlSMH = liveStreamPacketizerSmoothStreaming.getXMLSmoothStreamingMedia();
						        	
						        	xmlStreamIndexVideo = liveStreamPacketizerSmoothStreaming.getXMLStreamIndexVideo();
						        	xmlQualityLevelVideo += thisXMLQualityLevelVideo;
						        	xmlSamplesVideo = liveStreamPacketizerSmoothStreaming.getXMLSamplesVideo();

						        	xmlStreamIndexAudio = liveStreamPacketizerSmoothStreaming.getXMLStreamIndexAudio();
						        	xmlQualityLevelAudio = thisXMLQualityLevelAudio;
						        	xmlSamplesAudio = liveStreamPacketizerSmoothStreaming.getXMLSamplesAudio();
						        	xmlData = liveStreamPacketizerSmoothStreaming.getXMLData();
						        	xmlProtection = liveStreamPacketizerSmoothStreaming.getXMLProtection();
					        	}
					        	else
					        	{
					        		xmlQualityLevelVideo += thisXMLQualityLevelVideo;
					        	}
				        	}
				        	
							// StreamIndex elements are closed here, so the packetizer's
							// StreamIndex strings are expected to hold only the opening tag. When
							// no entry matched the audio source, all flags stay false and only the
							// declaration, empty header and closing tag are written.
							StringBuffer sb = new StringBuffer();
							sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
				      		sb.append(xmlSMH);
							
							if (xmlIsAudio)
							{
								sb.append(xmlStreamIndexAudio);
								sb.append(xmlQualityLevelAudio);
								sb.append(xmlSamplesAudio);
								sb.append("</StreamIndex>\n");
							}
							
							if (xmlIsVideo)
							{
								sb.append(xmlStreamIndexVideo);
								sb.append(xmlQualityLevelVideo);
								sb.append(xmlSamplesVideo);
								sb.append("</StreamIndex>\n");
							}
							
							if (xmlIsData)
							{
								sb.append(xmlData);
							}
							
							if (xmlIsProtection)
							{
								sb.append(xmlProtection);
							}
							
							sb.append("</SmoothStreamingMedia>\n");
							
							xml = sb.toString();
		        		}

				        if (httpSession != null)
				        {
				            // Repeater playlists also lock every listed stream on the session so
				            // their repeat connections stay tied to it.
				            List<String> streamNames = livePlaylist.getStreamNames();
				            httpSession.addStreamDomainStrs(streamNames);
				        	if (repeater)
				        		httpSession.lockRepeaterStreams(streamNames, this.liveStreamPacketizer, this.liveStreamRepeater, ctx.getStreamTypeStr());
				        }
			        }
		        	else if (dvr)
			        {
		        		// A DVR manifest that is not ready or has no entries yet is parked for
		        		// replay rather than answered with 404.
		        		if (!dvrPlayerAdapter.isPlaylistReady(context, appInstance, dvrMediaCacheId, requestedStreamName, 0l))
		        		{
		        			pending = true;
		        			return;
		        		}
		        		if (dvrPlayerAdapter.isPlaylistEmpty(context, appInstance, dvrMediaCacheId, requestedStreamName, 0l))
		        		{
		        			pending = true;
		        			return;
		        		}
		        		xml = new String(dvrPlayerAdapter.getAbsolutePlaylist(context, appInstance, dvrMediaCacheId, requestedStreamName, 0l));
			        }
		        	else
		        	{
		        		// A single live stream fills its manifest template with the packetizer's
		        		// current bitrates. Example: 1200000 and 128000 replace {videobitrate} and
		        		// {audiobitrate}.
		        		if (liveStreamPacketizer == null)
		        			return;
		        		
		        		String xmlISMC = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getXMLISMC();
		        		int videoBitrate = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getVideoBitrate();
		        		int audioBitrate = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getAudioBitrate();
		        		xmlISMC = xmlISMC.replace("{videobitrate}", videoBitrate+"");
		        		xmlISMC = xmlISMC.replace("{audiobitrate}", audioBitrate+"");
		        		xml = xmlISMC;
		        	}
		        }

		        httpSession.touch(timecode);

		        if (doDebug)
		        {
		        	System.out.println(xml);
		        }
		        
		        if (replaceParams)
		        {
		        	// The query string is XML-escaped because it is inserted into attribute
		        	// values. For example, a=1&b=2 becomes ?a=1&amp;b=2, and an empty query
		        	// removes the placeholder completely.
		        	String queryEscaped = query.replace("&", "&amp;");
		        	xml = xml.replace("{query}", queryEscaped.length() > 0 ? "?"+queryEscaped : "");
		        	xml = xml.replace("{sessionid}", httpSession.getSessionId());
		        }
		        resp.setHeader("Content-Type", "text/xml");
	
		        resp.setHeader("Pragma", "no-cache");
		        resp.setHeader("Cache-Control", "no-cache,no-store");
		
		        resp.setHeader("Date", getHTTPDate());
	
		        // getBytes uses the platform default charset for the manifest text.
		        byte[] bytes = xml.getBytes();
	
		        resp.getOutputStream().write(bytes);
		        rc = true;
	
		        httpSession.touch(timecode);
		        
		        if (bytes != null && httpSession != null)
		        {
		        	// The outgoing count includes the response header size on top of the body
		        	// length.
		        	httpSession.getIOPerformanceCounter().incrementMessagesOut(bytes.length + resp.getHeaderSize(), 1);
		        }
	        }
		}
		catch (Exception e)
		{
        	WMSLoggerFactory.getLogger(HTTPStreamerAdapterSmoothStreamer.class).error("HTTPStreamerAdapterSmoothStreaming.onManifest: "+e.toString());
        	e.printStackTrace();
		}
		finally
		{
			// Parking stores the underlying RTMP request so that a later type 0x03 call in service
			// can replay it through serviceMsg.
			if (!rc)
			{
	        	if (pending)
	        	{
					rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());
	        	}
	        	else
	        	{
					resp.setResponseCode(404);
	        	}
			}
		}
	}
	
	/**
	 * Serves one media fragment, identified by the fragment URL, from a VOD index, a live
	 * packetizer, a playlist rendition or a DVR store. It follows the same rc/pending contract as
	 * onManifest, and a missing live fragment is parked for replay.
	 */
	public void onISMVData(long timecode, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		boolean rc = false;
		boolean pending = false;
		
		RtmpSessionInfo	rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute("wmsSessionInfo");
		try
		{
			String context = req.getHeader("context");
			if (context == null)
				return;
			
			context = HTTPStreamerUtils.urlDecode(context);
			if (doDebug)
				System.out.println("onISMVData["+session.hashCode()+"]: "+context);
	        SmoothStreamingURL url = new SmoothStreamingURL(context, true);
	        if (url == null)
				return;
	        
	        String requestedAppName = url.getAppName();
	        String requestedAppInstanceName = url.getAppInstanceName();
	        String requestedStreamName = url.getStreamName();
			String queryStr = url.getQueryStr();
			Map<String, String> params = HTTPUtils.splitQueryStr(queryStr);
	        String dvrMediaCacheId = determineDvrId(params);

			// connect to the app instance.
			IHTTPStreamerApplicationContext ctx = getHTTPStreamerAppContext(vhost, requestedAppName, requestedAppInstanceName, this.getAdapterName());
	        // Returning here leaves rc and pending false, so the finally block answers 404.
	        if (ctx == null)
	        {
		        WMSLoggerFactory.getLogger(HTTPStreamerAdapterSmoothStreamer.class).warn("HTTPStreamerAdapterSmoothStreamer.onISMVData: Application context not loaded ["+context+"]: "+requestedAppName+"/"+requestedAppInstanceName);
				return;
	        }
	        HTTPStreamerApplicationContextSmoothStreamer smoothStreamingAppContext = null;
	        if (ctx instanceof HTTPStreamerApplicationContextSmoothStreamer)
	        {
	        	smoothStreamingAppContext = (HTTPStreamerApplicationContextSmoothStreamer)ctx;
	        }
	        
	        IApplicationInstance appInstance = ctx.getAppInstance();
	
	
	        setThreadContext(appInstance);

			String streamDomainStr = this.getStreamDomainStr(appInstance, requestedStreamName);
	        boolean live = isLive(appInstance);
	        boolean repeater = isRepeater(appInstance); 

	        boolean isDvr = isDvr(appInstance, dvrMediaCacheId);
	        
        	// Decodes session id, fragment type, bitrate, start timecode, chunk id and info flag
        	// from the URL; an undecodable name ends in 404.
        	SmoothStreamerFragmentId fragmentId = SmoothStreamerFragmentId.parseURL(context);
            if (fragmentId == null)
            {
    	        WMSLoggerFactory.getLogger(HTTPStreamerAdapterSmoothStreamer.class).warn("HTTPStreamerAdapterSmoothStreaming.getAppInstance: Error decoding fragment name ["+context+"]");
            	return;
            }
            
            DebugRequest debugRequest = null;
            DebugSession debugSession = null;
            
    		// Creates the debug session on first sight and records the fragment under its start
    		// timecode; the entry is removed only after a successful write.
    		if (debugRequests != null)
    		{
	    		synchronized(debugRequests)
	    		{
					debugSession = debugRequests.get(fragmentId.getSessionId());
	    			if (debugSession == null)
	    			{
	    				debugSession = new DebugSession();
	    				debugSession.sessionId = fragmentId.getSessionId();
	    				debugRequests.put(debugSession.sessionId, debugSession);
	    			}
	    			debugRequest = debugSession.debugRequests.get(fragmentId.getChunkId()+"");
	    			if (debugRequest == null)
	    			{
	    				debugRequest = new DebugRequest();
	    				debugRequest.type = fragmentId.getFragmentType();
	    				debugRequest.requestId = fragmentId.getStartTimecode()+"";
	    				debugSession.debugRequests.put(debugRequest.requestId, debugRequest);
	    			}
	    		}
    		}
            
			String sessionId = fragmentId.getSessionId();
	        HTTPStreamerContext streamerContext = vhost.getHTTPStreamerContext();
			IHTTPStreamerSession httpSession = null;
	        boolean created = false;
	        
	        // An existing session is looked up by the id in the URL in the vhost's session
	        // registry, and a new one is created under that id if none is found. Without an id the
	        // session stays null and the request ends in 404.
	        if (sessionId != null)
	        {
	        	httpSession = streamerContext.getSessions().getSession(sessionId);
	        	if (httpSession == null)
	        	{
	        		created = true;
	        		httpSession = createSession(req, appInstance, sessionId, streamDomainStr);
	        	}
	        }
	        
	        HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(httpSession, appInstance, repeater, requestedStreamName);
	        if (streamNameParts.resolvedName != null)
	        {
		        if (created)
		        {
		        	httpSession.setStreamExt(streamNameParts.streamExt);
		        	httpSession.setStreamName(streamNameParts.resolvedName);
		        }
		        
		        // Always true, so every fragment request with a session refreshes that session's
		        // last-use time.
		        boolean touch = true;
		        boolean keepTalking = false;
				int sessionType = 0;

		        if (httpSession != null)
		        {
		 	        if (!httpSession.isValidated())
			        {
			        	markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, queryStr, "smoothstreaming", httpSession, req.getRemoteAddr());
			        }
		 	        
			        if (touch)
			        	httpSession.touch(timecode);
			        keepTalking = httpSession.isActive();
			        sessionType = httpSession.getSessionType();

			        rtmpSessionInfo.addHTTPSession(httpSession);
		        }
		        
		        // False when there is no session or it is inactive; the return leaves rc unset, so
		        // the answer is 404.
		        if (!keepTalking)
		        {
		        	return;
		        }

		        if (created)
		        {
			        notifySessionCreate(httpSession, appInstance);
		        }
		        
		        if (!httpSession.isAcceptSession())
		        {
					resp.setResponseCode(403);
					rc = true;
		            return;	        	
		        }
			    if (!httpSession.isValidStreamDomainStr(streamDomainStr))
			    {
					resp.setResponseCode(403);
					rc = true;
		            return;	        	
			    }

		        RTPPacketFragmentList fragmentList = null;

		        if (!live)
		        {
			        IHTTPStreamerSmoothStreamerIndex index = ((HTTPStreamerSessionSmoothStreamer)httpSession).getIndex(httpSession, ctx, streamNameParts.streamExt, streamNameParts.resolvedName);
			        if (index == null)
			        	return;
			        
		            // A VOD index looks the fragment up by type, bitrate, chunk id and info flag;
		            // each lookup is logged on the session, even when nothing is found.
		            fragmentList = index.getFragment(fragmentId.getFragmentType(), fragmentId.getBitrate(), fragmentId.getChunkId(), fragmentId.isInfo());
		            ((HTTPStreamerSessionSmoothStreamer)httpSession).logVODFragment(fragmentId, fragmentList);
		        }
		        else
		        {
		        	boolean playlist = streamNameParts.streamExt.equals("smil");
		        	
		            MediaStreamMap streams = appInstance.getStreams();
	            	// Alignment tolerance passed to every live video fragment lookup below.
	            	int keyFrameAlignmentTolerance = smoothStreamingAppContext.getKeyFrameAlignmentTolerance();
	            	
		        	// fragment type 8 = audio, 9 = video
		        	if (playlist)
		        	{
		        		SmoothStreamingLivePlaylist livePlaylist = ((HTTPStreamerSessionSmoothStreamer)httpSession).getLivePlaylist();
		        		if (livePlaylist == null)
		        			return;
		        		
		        		// Audio fragments always come from the first playlist entry, whatever
		        		// bitrate the URL names.
		        		if (fragmentId.getFragmentType() == 8)
		        		{
		        			SmoothStreamingLivePlaylistEntry entry = livePlaylist.get(0);
					        HTTPStreamerStreamNameParts streamNameParts2 = resolveStreamName(httpSession, appInstance, repeater, entry.getStreamName()); 
		        			if (streamNameParts2.resolvedName == null)
		        				return;
		        			
		        			ILiveStreamPacketizer liveStreamPacketizer2 = streams.getLiveStreamPacketizer(streamNameParts2.resolvedName, this.liveStreamPacketizer, false);
				        	if (liveStreamPacketizer2 == null)
				        		return;
				        	
		            		fragmentList = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer2).getAudioPacket(fragmentId.getStartTimecode(), fragmentId.isInfo());
		        		}
		        		else if (fragmentId.getFragmentType() == 9)
		        		{
		        			// Video uses the entry keyed by the requested bitrate and falls back
		        			// to the first entry when no entry has that key.
		        			SmoothStreamingLivePlaylistEntry entry = livePlaylist.get(fragmentId.getBitrate()+"");
		        			if (entry == null)
		        				entry = livePlaylist.get(0);
		        			
					        HTTPStreamerStreamNameParts streamNameParts2 = resolveStreamName(httpSession, appInstance, repeater, entry.getStreamName()); 
		        			if (streamNameParts2.resolvedName == null)
		        				return;
		        			
		        			ILiveStreamPacketizer liveStreamPacketizer2 = streams.getLiveStreamPacketizer(streamNameParts2.resolvedName, this.liveStreamPacketizer, false);
				        	if (liveStreamPacketizer2 == null)
				        		return;
				        	
		            		fragmentList = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer2).getVideoPacket(fragmentId.getStartTimecode(), fragmentId.isInfo(), keyFrameAlignmentTolerance);
		            		
		            		// If a rendition other than the first has no fragment at that
		            		// timecode, the first entry's packetizer is tried for the same
		            		// timecode before the request counts as missing.
		            		if (fragmentList == null && entry.getIndex() > 0)
		            		{
								entry = livePlaylist.get(0);
								
						        HTTPStreamerStreamNameParts streamNameParts3 = resolveStreamName(httpSession, appInstance, repeater, entry.getStreamName()); 
			        			if (streamNameParts3.resolvedName == null)
			        				return;
			        			
			        			ILiveStreamPacketizer liveStreamPacketizer3 = streams.getLiveStreamPacketizer(streamNameParts3.resolvedName, this.liveStreamPacketizer, false);
					        	if (liveStreamPacketizer3 == null)
					        		return;

			            		fragmentList = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer3).getVideoPacket(fragmentId.getStartTimecode(), fragmentId.isInfo(), keyFrameAlignmentTolerance);
		            		}
		        		}
		        	}
	        		else if (isDvr)
	        		{
	        			// DVR fragments are looked up by the media cache id from the query string
	        			// and the requested stream name.
	        			fragmentList = getDvrSmoothStreamingFragments(streams, dvrMediaCacheId, requestedStreamName, fragmentId);
	        		}
		        	else
		        	{
			            // Only types 9 (video) and 8 (audio) are looked up; any other type leaves
			            // the list null, which parks the request as pending.
			            ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamNameParts.resolvedName, this.liveStreamPacketizer, false);
			            if (liveStreamPacketizer == null)
			            {
				        	WMSLoggerFactory.getLogger(HTTPStreamerAdapterSmoothStreamer.class).warn("HTTPStreamerAdapterSmoothStreaming.getAppInstance: LiveStreamPacketizer not found ["+context+"]: "+this.liveStreamPacketizer);
			            	return;
			            }
			            
			            if (fragmentId.getFragmentType() == 9)
			            {
			            	fragmentList = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getVideoPacket(fragmentId.getStartTimecode(), fragmentId.isInfo(), keyFrameAlignmentTolerance);
			            }
			            else if (fragmentId.getFragmentType() == 8)
			            {
			            	fragmentList = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getAudioPacket(fragmentId.getStartTimecode(), fragmentId.isInfo());
			            }
		        	}
		            ((HTTPStreamerSessionSmoothStreamer)httpSession).logLiveFragment(fragmentId, fragmentList);
		        }

		        if (fragmentList == null)
		        {
		        	if (doDebug)
		        	{
		        		System.out.println("missing["+context+"]");
		        	}
	        		// A fragment not yet produced by the packetizer or DVR store is treated as
	        		// pending rather than missing. The client request is retried until
	        		// requestTimeout expires. A VOD index holds every fragment, so one it lacks is a 404.
	        		pending = live;
		            return;        	
		        }

	            // The play event is logged once per session, on its first successful fragment.
	            if (!httpSession.checkAndSetPlayLogged())
	            	WMSLoggerFactory.getLogger(ModuleCore.class).info(null, httpSession.getStream(), "stream", "play", 200, httpSession.getStreamName());

	            resp.setHeader("Content-Type", "video/mp4");
		        resp.setHeader("Pragma", "no-cache");
		        resp.setHeader("Cache-Control", "no-cache");
		        resp.setHeader("Date", getHTTPDate());
		        
		        OutputStream os = resp.getOutputStream();
		        
		        // An output stream that also implements IFasterByteArrayWriteReference takes each
		        // fragment through that interface's write method; others use OutputStream.write
		        // with the same buffer, offset and length.
		        IFasterByteArrayWriteReference directReference = null;
		        if (os instanceof IFasterByteArrayWriteReference)
		        	directReference = (IFasterByteArrayWriteReference)os;

		        int totalLen = 0;
		        List<RTPPacketFragment> fragments = fragmentList.getFragments();
		        for(RTPPacketFragment fragment : fragments)
		        {
		        	if (directReference != null)
		        	{
		        		directReference.write(fragment.getBuffer(), fragment.getOffset(), fragment.getLen(), true);
		        	}
		        	else
		        	{
		        		os.write(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
		        	}
		        	// totalLen counts payload bytes only; the response header size is added for
		        	// the session counter but not for the stream counter.
		        	totalLen += fragment.getLen();
		        }
		        
		        if (httpSession != null)
		        {
		        	IMediaStream mediaStream = httpSession.getStream();
		        	if (mediaStream != null)
		        	{
		        		mediaStream.getMediaIOPerformance().incrementMessagesOut(totalLen, 1);
		        	}
		        	httpSession.getIOPerformanceCounter().incrementMessagesOut(totalLen + resp.getHeaderSize(), 1);
		        }
		        
		        if (doDebug)
		        {
		        	System.out.println("sent["+context+"]: "+(totalLen));
		        }
		        
	            rc = true;

	    		// The request's entry is removed under the map lock so dumpDebugRequests stops
	    		// listing it.
	    		if (debugRequests != null)
	    		{
		    		synchronized(debugRequests)
		    		{
		    			if (debugRequest != null)
		    				debugSession.debugRequests.remove(fragmentId.getStartTimecode()+"");
		    		}
	    		}
	        }
		}
		catch (Exception e)
		{
        	WMSLoggerFactory.getLogger(HTTPStreamerAdapterSmoothStreamer.class).error("HTTPStreamerAdapterSmoothStreaming.onISMVData: "+e.toString());
        	e.printStackTrace();
		}
		finally
		{
			if (!rc)
			{
	        	if (pending)
	        	{
					rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());
	        	}
	        	else
	        	{
					resp.setResponseCode(404);
	        	}
			}
		}
	}

	/**
	 * Fetches the chunk at time t for one track. When the store requires more than one available
	 * chunk, it also needs the following entries to rewrite the chunk's read-ahead data. It
	 * returns null when there is no store, no chunk, or too few entries.
	 */
	protected RTPPacketFragmentList getDvrSmoothStreamingFragments(IDvrStore dvrFile, String streamName, int trackId, long t)
	{	
		WMSLogger logger = WMSLoggerFactory.getLogger(HTTPStreamerAdapterSmoothStreamer.class);
		logger.info(String.format("%s.getDvrSmoothStreamingFragments: t=%d stream=%s dvr=%s", CLASSNAME, t, streamName, dvrFile));
		RTPPacketFragmentList fragmentList = null;
		DvrChunk chunk = null;
		if (dvrFile != null)
		{
	        List<DvrManifestEntry> chunkEntries = null;
			chunk = dvrFile.getDvrChunkAtTime(streamName, trackId, t);
			// Example: a minimum of 3 available chunks gives readAheadChunks 2. Three entries are
			// requested from t, all three must exist, and entries 1 and 2 describe the read-ahead.
			// Fewer entries give null, which onISMVData parks as pending.
			int readAheadChunks = dvrFile.getMinimumAvailableChunks() - 1;
			// With a minimum of one chunk or fewer, the chunk is returned without rewriting.
			if (readAheadChunks > 0)
			{
				chunkEntries = dvrFile.getDvrEntriesAtTime(streamName, trackId, t, readAheadChunks + 1);
				if (chunkEntries.size() < readAheadChunks + 1)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerAdapterSmoothStreamer.class).warn(String.format("chunk size = %d < %d", chunkEntries.size(), readAheadChunks+1));
					return null;
				}
				chunk = modifyChunkWithReadAheadInfo(chunk, chunkEntries.subList(1, readAheadChunks+1));
			}
		}
		logger.info("HTTPStreamerAdapterSmoothStreamer.getDvrSmoothStreamingFragments: chunk="+chunk);
		if (chunk != null)
		{
			fragmentList = chunk.getFragmentList();
		}
		return fragmentList;
	}
	
	/**
	 * Maps a fragment id to a DVR lookup: the track is the fragment type, and the time is the
	 * start timecode divided by 10000.
	 */
	protected RTPPacketFragmentList getDvrSmoothStreamingFragments(MediaStreamMap streams, String mediaCacheId, String streamName,
			SmoothStreamerFragmentId fragmentId) 
	{
	    WMSLogger logger = WMSLoggerFactory.getLogger(HTTPStreamerAdapterSmoothStreamer.class);
		int trackId = fragmentId.getFragmentType();
		// only audio (8) and video (9) fragments are stored in DVR
		if (trackId != 9 && trackId != 8)
		{
			logger.warn("HTTPStreamerAdapterSmoothStreamer.getDvrSmoothStreamingFragments.  Unable to retrieve DVR chunk of type "+fragmentId.getFragmentType());
			return null;
		}
		// Example: a start timecode of 200000000 becomes 20000. createReadAheadData multiplies by
		// 10000 to go back the other way.
		long t =  fragmentId.getStartTimecode() / 10000;
		String msg = String.format("HTTPStreamerAdapterSmoothStreamer.getDvrSmoothStreamingFragments: get DVR for A/V %s.", fragmentId);
		logger.info(msg);
		// Passing false as the second argument; a null store makes the lookup below return null.
		IDvrStore dvrStore = streams.getDvrStore(mediaCacheId, false);
		return getDvrSmoothStreamingFragments(dvrStore, streamName, trackId, t);
	}

	/**
	 * Parses only the first fragment buffer as a box tree. It removes the two DVR-specific uuid
	 * boxes from moof and replaces the payload of the read-ahead uuid box inside traf. The tree is
	 * then serialized into one new buffer that becomes the list's only fragment.
	 */
	private DvrChunk modifyChunkWithReadAheadInfo(DvrChunk chunk, List<DvrManifestEntry> chunkEntries) 
	{
		RTPPacketFragmentList fragmentList = chunk.getFragmentList();
		byte buf[] = fragmentList.getFragments().get(0).getBuffer();
		AtomBytesToTree atom2tree = new AtomBytesToTree();
		IAtom root = atom2tree.bytesToAtoms(buf);
		IAtom moof = root.getAtom("moof");
		moof.removeAtom("uuid", DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
		moof.removeAtom("uuid", DvrChunkCreator.CODEC_INFO_GUID_BYTES);
		IAtom traf = moof.getAtom("traf");
		IAtom readAhead = traf.getAtom("uuid", SmoothStreamingFragmentWriter.READ_AHEAD_GUID_BYTES);
		if (readAhead != null)
		{
			byte[] readAheadData = createReadAheadData(chunkEntries);
			readAhead.setData(readAheadData);
			AtomTreeToBytes atomTreeToBytes = new AtomTreeToBytes();
			byte[] newbuf = atomTreeToBytes.toBytes(root);
			RTPPacketFragment fragment = new RTPPacketFragment(newbuf);
			fragmentList.clearFragment();
			fragmentList.addPacketFragment(fragment);
		}
		return chunk;
	}
	
	/**
	 * Builds the payload of the read-ahead box, with a 29-byte header plus 16 bytes per entry.
	 * Example: 2 entries make a 61-byte buffer, and 53 bytes are returned. The writer emits the
	 * whole box from offset 0, and the first 8 bytes, the size and type fields of an ISO base
	 * media box, are dropped because setData takes only the payload.
	 */
	private byte[] createReadAheadData(List<DvrManifestEntry> chunkEntries)  
	{
		int chunkLength = chunkEntries.size();
		int columnSize = 16;
		int headerSize = 29;
		int atomOffset = 0;
		int dataOffset = atomOffset + headerSize;
		int resultLength = dataOffset + chunkLength * columnSize;
		byte[] readAheadData = new byte[resultLength];
		
		// A fresh context and media object carry only the read-ahead arrays the writer needs.
		SmoothStreamingFragmentWriterContext context = new SmoothStreamingFragmentWriterContext();
		SmoothStreamingFragmentWriterMedia selectedMedia = new SmoothStreamingFragmentWriterMedia();
		selectedMedia.readAheadStartTimes = new long[chunkLength];
		selectedMedia.readAheadDurations = new long[chunkLength];
		for(int i = 0; i < chunkLength; i += 1)
		{
			DvrManifestEntry entry = chunkEntries.get(i);
			long startTimecode = entry.getStartTimecode();
			long endTimecode = entry.getStopTimecode();
			// Times are scaled by 10000 back to fragment timecode units. Example: an entry from
			// 20000 to 22000 gives start 200000000 and duration 20000000.
			selectedMedia.readAheadStartTimes[i] = (10000 * startTimecode);
			selectedMedia.readAheadDurations[i] = 10000 * (endTimecode - startTimecode);
		}
		SmoothStreamingFragmentWriter.writeAtomUUIDReadAhead(readAheadData, atomOffset, context, selectedMedia);
		byte[] headerlessData = new byte[resultLength - 8];
		System.arraycopy(readAheadData, 8, headerlessData, 0, headerlessData.length);
		return headerlessData;
	}
}
