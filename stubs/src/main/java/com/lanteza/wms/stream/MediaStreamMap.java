// Stands in for the media server (a host program that is not rebuilt here): only what the plug-in calls.
package com.lanteza.wms.stream;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrStore;
import com.lanteza.wms.dvr.IDvrStore;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The streams of an application instance, their packetizers and DVR stores.
 */
public class MediaStreamMap
{
	/**
	 * The server's packetizer configuration: packetizer name to class name.
	 */
	public static final Map<String, String> PACKETIZER_CLASSES = Collections.singletonMap("smoothstreamingpacketizer", "com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming");

	private IApplicationInstance appInstance;
	private Map<String, MediaStreamBase> streams = new HashMap<String, MediaStreamBase>();
	private Map<String, IDvrStore> dvrStores = new HashMap<String, IDvrStore>();
	private Set<String> repeaterStreams = new HashSet<String>();

	public MediaStreamMap(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	/**
	 * Publishes a stream, with the packetizers that the application property
	 * liveStreamPacketizers names (comma-separated).
	 */
	public synchronized MediaStreamBase publish(String name)
	{
		MediaStreamBase stream = new MediaStreamBase(name);
		for (String packetizerName : appInstance.getProperties().getPropertyStr("liveStreamPacketizers", "").split(","))
		{
			if (packetizerName.trim().length() > 0)
				getLiveStreamPacketizer(stream, packetizerName.trim());
		}
		streams.put(name, stream);
		return stream;
	}

	public synchronized MediaStreamBase getStream(String name)
	{
		return streams.get(name);
	}

	/**
	 * The packetizer of that name of a published stream, made when create is set and it has none;
	 * null for a stream not published.
	 */
	public synchronized ILiveStreamPacketizer getLiveStreamPacketizer(String streamName, String packetizerName, boolean create)
	{
		MediaStreamBase stream = streams.get(streamName);
		if (stream == null)
			return null;
		return create ? getLiveStreamPacketizer(stream, packetizerName) : stream.packetizers.get(packetizerName);
	}

	private ILiveStreamPacketizer getLiveStreamPacketizer(MediaStreamBase stream, String packetizerName)
	{
		ILiveStreamPacketizer packetizer = stream.packetizers.get(packetizerName);
		if (packetizer == null)
		{
			try
			{
				packetizer = (ILiveStreamPacketizer)Class.forName(PACKETIZER_CLASSES.get(packetizerName)).getDeclaredConstructor().newInstance();
			}
			catch (Exception e)
			{
				throw new IllegalStateException("Unknown packetizer: " + packetizerName, e);
			}
			stream.packetizers.put(packetizerName, packetizer);
		}
		return packetizer;
	}

	/**
	 * An edge asks the origin for a stream; the origin's stream arrives later as a published one.
	 */
	public synchronized void startRepeat(String name)
	{
		repeaterStreams.add(name);
	}

	public synchronized boolean isRepeating(String name)
	{
		return repeaterStreams.contains(name);
	}

	public synchronized IDvrStore getDvrStore(String name, boolean create)
	{
		IDvrStore dvrStore = dvrStores.get(name);
		if (dvrStore == null && create)
		{
			dvrStore = new DvrStore(name);
			dvrStores.put(name, dvrStore);
		}
		return dvrStore;
	}
}
