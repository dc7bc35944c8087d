// Stands in for the media server (a host program that is not rebuilt here): only what the plug-in calls.
package com.lanteza.wms.dvr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A DVR store of an application instance, in memory, filled by the recorder's addChunk.
 */
public class DvrStore implements IDvrStore
{
	private String name;
	private int minimumAvailableChunks = 3;
	private Map<String, DvrStreamStore> streamStores = new HashMap<String, DvrStreamStore>();

	public DvrStore(String name)
	{
		this.name = name;
	}

	public String getDvrStoreName()
	{
		return name;
	}

	public int getMinimumAvailableChunks()
	{
		return minimumAvailableChunks;
	}

	public void setMinimumAvailableChunks(int minimumAvailableChunks)
	{
		this.minimumAvailableChunks = minimumAvailableChunks;
	}

	public synchronized IDvrStreamStore getStreamStore(String streamName, boolean create)
	{
		DvrStreamStore streamStore = streamStores.get(streamName);
		if (streamStore == null && create)
			streamStores.put(streamName, streamStore = new DvrStreamStore());
		return streamStore;
	}

	/**
	 * The recorder: stores one fragment of a stream's track (8 audio, 9 video) from start to stop
	 * (ms), with its codec info (MediaCodecInfoAudio or MediaCodecInfoVideo) and bitrate.
	 */
	public void addChunk(String streamName, int trackId, long start, long stop, byte[] fragment, Object mediaInfo, int bitrate)
	{
		DvrChunk chunk = DvrChunkCreator.createChunk(new DvrManifestEntry(start, stop), fragment, mediaInfo, bitrate);
		((DvrStreamStore)getStreamStore(streamName, true)).addChunk(trackId, chunk);
	}

	public DvrChunk getDvrChunkAtTime(String streamName, int trackId, long t)
	{
		DvrStreamStore streamStore = (DvrStreamStore)getStreamStore(streamName, false);
		List<DvrChunk> chunks = streamStore == null ? new ArrayList<DvrChunk>() : streamStore.getChunksAtTime(trackId, t);
		return chunks.isEmpty() ? null : chunks.get(0);
	}

	public List<DvrManifestEntry> getDvrEntriesAtTime(String streamName, int trackId, long t, int count)
	{
		IDvrStreamStore streamStore = getStreamStore(streamName, false);
		List<DvrManifestEntry> entries = streamStore == null ? new ArrayList<DvrManifestEntry>() : streamStore.getManifest().getDvrEntriesAtTime(trackId, t);
		return entries.subList(0, Math.min(count, entries.size()));
	}
}
