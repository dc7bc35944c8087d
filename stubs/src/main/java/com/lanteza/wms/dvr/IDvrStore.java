// Stands in for the media server (a host program that is not rebuilt here): only what the plug-in calls.
package com.lanteza.wms.dvr;

import java.util.List;

public interface IDvrStore
{
	public String getDvrStoreName();

	/**
	 * How many chunks must be recorded after one before it is served.
	 */
	public int getMinimumAvailableChunks();

	public IDvrStreamStore getStreamStore(String streamName, boolean create);

	public DvrChunk getDvrChunkAtTime(String streamName, int trackId, long t);

	/**
	 * Up to count entries from the chunk holding t on.
	 */
	public List<DvrManifestEntry> getDvrEntriesAtTime(String streamName, int trackId, long t, int count);
}
