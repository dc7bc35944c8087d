package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A live multi-bitrate playlist: its entries by bitrate, in file order, and the stream whose
 * audio is used.
 */
public class SmoothStreamingLivePlaylist
{
	private Map<String, SmoothStreamingLivePlaylistEntry> entries = new LinkedHashMap<String, SmoothStreamingLivePlaylistEntry>();
	private String audioStreamName = null;
	private String audioBitrate = null;

	public void addEntry(String bitrate, String streamName)
	{
		entries.put(bitrate, new SmoothStreamingLivePlaylistEntry(streamName, entries.size()));
	}

	public void setAudio(String audioStreamName, String audioBitrate)
	{
		this.audioStreamName = audioStreamName;
		this.audioBitrate = audioBitrate;
	}

	public Set<String> getBitrates()
	{
		return entries.keySet();
	}

	public SmoothStreamingLivePlaylistEntry get(String bitrate)
	{
		return entries.get(bitrate);
	}

	public SmoothStreamingLivePlaylistEntry get(int index)
	{
		for (SmoothStreamingLivePlaylistEntry entry : entries.values())
		{
			if (entry.getIndex() == index)
				return entry;
		}
		return null;
	}

	public List<String> getStreamNames()
	{
		List<String> streamNames = new ArrayList<String>();
		for (SmoothStreamingLivePlaylistEntry entry : entries.values())
			streamNames.add(entry.getStreamName());
		return streamNames;
	}

	/**
	 * Null when the playlist names no audio stream.
	 */
	public String getAudioStreamName()
	{
		return audioStreamName;
	}

	public String getAudioBitrate()
	{
		return audioBitrate;
	}

	/**
	 * Re-keys the entries by the new bitrate that the map gives for each old one, keeping their
	 * order and indexes.
	 */
	public void remapBitrates(Map<String, String> bitrateMap)
	{
		Map<String, SmoothStreamingLivePlaylistEntry> remapped = new LinkedHashMap<String, SmoothStreamingLivePlaylistEntry>();
		for (Map.Entry<String, SmoothStreamingLivePlaylistEntry> entry : entries.entrySet())
		{
			String bitrate = bitrateMap.get(entry.getKey());
			remapped.put(bitrate == null ? entry.getKey() : bitrate, entry.getValue());
		}
		entries = remapped;
	}
}
