// Stands in for the media server (a host program that is not rebuilt here): only what the plug-in calls.
package com.lanteza.wms.stream;

import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.util.IOPerformanceCounter;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A published stream: it hands each packet to its packetizers.
 */
public class MediaStreamBase implements IMediaStream
{
	/**
	 * The server's licence information. This stand-in has no licence installed.
	 */
	public static final Map<String, Object> sinfo = new HashMap<String, Object>();

	private String name;
	private IOPerformanceCounter mediaIOPerformance = new IOPerformanceCounter();
	Map<String, ILiveStreamPacketizer> packetizers = new LinkedHashMap<String, ILiveStreamPacketizer>();

	public MediaStreamBase(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public IOPerformanceCounter getMediaIOPerformance()
	{
		return mediaIOPerformance;
	}

	public void handlePacket(int type, long timecode, byte[] body)
	{
		for (ILiveStreamPacketizer packetizer : packetizers.values())
			packetizer.handlePacket(type, timecode, body);
	}
}
