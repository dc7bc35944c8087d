/*
 * Per-session Smooth Streaming state: a live playlist set from outside, or an MP4 index built on
 * the first getIndex call and kept for the session's life. getIndex is synchronized, so concurrent
 * fragment requests build the index at most once. The log methods write one line per fragment
 * request, and only when debug logging is enabled.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.HTTPStreamerSmoothStreamerIndexMP4;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.IHTTPStreamerSmoothStreamerIndex;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;

import java.io.File;

/**
 * A Smooth Streaming session: the live playlist it plays, or the index of its VOD file.
 */
public class HTTPStreamerSessionSmoothStreamer extends HTTPStreamerSessionBase
{
	private SmoothStreamingLivePlaylist livePlaylist = null;
	private IHTTPStreamerSmoothStreamerIndex index = null;

	public SmoothStreamingLivePlaylist getLivePlaylist()
	{
		return livePlaylist;
	}

	public void setLivePlaylist(SmoothStreamingLivePlaylist livePlaylist)
	{
		this.livePlaylist = livePlaylist;
	}

	/**
	 * The index of the session's MP4 file in the application's content folder, made once; null
	 * when the file is missing or cannot be read.
	 */
	public synchronized IHTTPStreamerSmoothStreamerIndex getIndex(IHTTPStreamerSession httpSession, IHTTPStreamerApplicationContext ctx, String streamExt, String streamName)
	{
		// A file is looked for only while no index exists and the extension is mp4; once built,
		// the cached index is returned whatever the arguments, and other extensions get whatever
		// is cached, possibly null.
		File file = index == null && streamExt.equals("mp4") ? new File(ctx.getAppInstance().getContentPath(), streamName) : null;
		if (file != null && file.isFile())
		{
			try
			{
				// On failure the error is logged and index stays null, so the next call reads the
				// file again.
				index = new HTTPStreamerSmoothStreamerIndexMP4(file, streamExt + ":" + streamName);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionSmoothStreamer.class).warn("HTTPStreamerSessionSmoothStreamer.getIndex[" + file + "]: " + e.toString());
			}
		}
		return index;
	}

	public void logVODFragment(SmoothStreamerFragmentId fragmentId, RTPPacketFragmentList fragmentList)
	{
		logFragment("logVODFragment", fragmentId, fragmentList);
	}

	public void logLiveFragment(SmoothStreamerFragmentId fragmentId, RTPPacketFragmentList fragmentList)
	{
		logFragment("logLiveFragment", fragmentId, fragmentList);
	}

	private void logFragment(String method, SmoothStreamerFragmentId fragmentId, RTPPacketFragmentList fragmentList)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(HTTPStreamerSessionSmoothStreamer.class);
		// Nothing is built unless debug is enabled; a null fragmentList is logged as missing.
		if (logger.isDebugEnabled())
			logger.info("HTTPStreamerSessionSmoothStreamer." + method + "[" + sessionId + "]: " + (fragmentList == null ? "missing" : "served") + " type=" + fragmentId.getFragmentType() + " bitrate=" + fragmentId.getBitrate() + " t=" + fragmentId.getStartTimecode());
	}
}
