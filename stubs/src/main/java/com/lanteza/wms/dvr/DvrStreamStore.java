// Stands in for the media server (a host program that is not rebuilt here): only what the plug-in calls.
package com.lanteza.wms.dvr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The recorded chunks of one stream, per track, in time order.
 */
public class DvrStreamStore implements IDvrStreamStore, IDvrManifest, IDvrTimeController
{
	private Map<Integer, List<DvrChunk>> tracks = new HashMap<Integer, List<DvrChunk>>();
	private long currentTime = 0;

	synchronized void addChunk(int trackId, DvrChunk chunk)
	{
		List<DvrChunk> chunks = tracks.get(trackId);
		if (chunks == null)
			tracks.put(trackId, chunks = new ArrayList<DvrChunk>());
		chunks.add(chunk);
		currentTime = Math.max(currentTime, chunk.getManifestEntry().getStopTimecode());
	}

	/**
	 * The chunks from the one holding t: the last that starts at or before t, or the first when
	 * t comes before them all.
	 */
	synchronized List<DvrChunk> getChunksAtTime(int trackId, long t)
	{
		List<DvrChunk> chunks = tracks.get(trackId);
		if (chunks == null)
			return new ArrayList<DvrChunk>();
		int index = 0;
		while (index + 1 < chunks.size() && chunks.get(index + 1).getManifestEntry().getStartTimecode() <= t)
			index++;
		return new ArrayList<DvrChunk>(chunks.subList(index, chunks.size()));
	}

	public List<DvrManifestEntry> getDvrEntriesAtTime(int trackId, long t)
	{
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		for (DvrChunk chunk : getChunksAtTime(trackId, t))
			entries.add(chunk.getManifestEntry());
		return entries;
	}

	public long calculateClosestTime(int trackId, long t)
	{
		List<DvrChunk> chunks = getChunksAtTime(trackId, t);
		return chunks.isEmpty() ? t : chunks.get(0).getManifestEntry().getStartTimecode();
	}

	public IDvrManifest getManifest()
	{
		return this;
	}

	public IDvrTimeController getTimeController()
	{
		return this;
	}

	public synchronized long getCurrentTime()
	{
		return currentTime;
	}
}
