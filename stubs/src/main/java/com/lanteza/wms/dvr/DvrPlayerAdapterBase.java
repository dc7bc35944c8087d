// Stands in for the media server (a host program that is not rebuilt here): only what the plug-in calls.
package com.lanteza.wms.dvr;

import com.lanteza.wms.application.IApplicationInstance;

import java.util.List;

public abstract class DvrPlayerAdapterBase implements IDvrPlayerAdapter
{
	public abstract byte[] getAbsolutePlaylist(IDvrStore dvr, String streamName, long dvrTime);

	public abstract byte[] getDeltaPlaylist(String playerUrl, IApplicationInstance app, String dvrStoreName, String streamName, long delta);

	public abstract byte[] getDeltaPlaylist(IDvrStore dvr, String streamName, long delta);

	public abstract Object convertDvrChunks(DvrManifestEntry vidEntry, DvrChunk vidChunk, DvrManifestEntry audEntry, DvrChunk audChunk);

	/**
	 * Ready once the store and the stream's store exist and hold at least the store's minimum
	 * number of video chunks.
	 */
	public boolean isPlaylistReady(String playerUrl, IApplicationInstance app, String dvrStoreName, String streamName, long playbackTime)
	{
		IDvrStore dvrStore = app.getStreams().getDvrStore(dvrStoreName, false);
		IDvrStreamStore streamStore = dvrStore == null ? null : dvrStore.getStreamStore(streamName, false);
		return streamStore != null && streamStore.getManifest().getDvrEntriesAtTime(9, 0).size() >= dvrStore.getMinimumAvailableChunks();
	}

	public boolean isPlaylistEmpty(String playerUrl, IApplicationInstance app, String dvrStoreName, String streamName, long playbackTime)
	{
		IDvrStore dvrStore = app.getStreams().getDvrStore(dvrStoreName, false);
		IDvrStreamStore streamStore = dvrStore == null ? null : dvrStore.getStreamStore(streamName, false);
		if (streamStore == null)
			return true;
		long t = determineDvrStartTime(playbackTime, streamStore);
		List<DvrManifestEntry> video = streamStore.getManifest().getDvrEntriesAtTime(9, t);
		return video.isEmpty() && streamStore.getManifest().getDvrEntriesAtTime(8, t).isEmpty();
	}

	/**
	 * The time clamped into the recorded range, from the first video chunk's start to the current
	 * recording time; 0 gives the start.
	 */
	public long determineDvrStartTime(long dvrTime, IDvrStreamStore streamStore)
	{
		long start = streamStore.calculateClosestTime(9, 0);
		long end = streamStore.getTimeController().getCurrentTime();
		return Math.max(start, Math.min(dvrTime, end));
	}
}
