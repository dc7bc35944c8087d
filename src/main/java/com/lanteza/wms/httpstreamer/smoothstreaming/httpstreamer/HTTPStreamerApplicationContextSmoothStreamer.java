/*
 * Holds the application instance and reads three Smooth Streaming settings from its properties on
 * every call, with defaults of 20000 ms, 500 ms and false. setAppInstance must run before any
 * getter, since each getter dereferences the instance.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

/**
 * The Smooth Streaming settings of an application instance, from its properties.
 */
public class HTTPStreamerApplicationContextSmoothStreamer implements IHTTPStreamerApplicationContext
{
	private IApplicationInstance appInstance = null;

	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public String getStreamTypeStr()
	{
		return appInstance.getStreamType();
	}

	/**
	 * How much of a live stream, in ms, must be packetized before its manifest is served.
	 */
	public int getMinPlaylistStartDuration()
	{
		return appInstance.getProperties().getPropertyInt("smoothStreamingMinPlaylistStartDuration", 20000);
	}

	/**
	 * How far, in ms, a requested video fragment time may be from a fragment's start and still
	 * name it, since the streams of a playlist need not cut at exactly the same times.
	 */
	public int getKeyFrameAlignmentTolerance()
	{
		// In ms, as getVideoPacket takes it; the packetizer multiplies it by 10000, so 500 ms
		// becomes 5,000,000 units of 100 ns.
		return appInstance.getProperties().getPropertyInt("smoothStreamingKeyFrameAlignmentTolerance", 500);
	}

	/**
	 * Whether a playlist's QualityLevels carry the bitrates of its SMIL file rather than the
	 * measured ones.
	 */
	public boolean isSmoothStreamingUseSMILBitrates()
	{
		return appInstance.getProperties().getPropertyBoolean("smoothStreamingUseSMILBitrates", false);
	}
}
