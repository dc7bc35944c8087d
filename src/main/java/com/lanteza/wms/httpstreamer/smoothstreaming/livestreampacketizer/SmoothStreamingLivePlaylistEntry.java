package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

/**
 * One bitrate of a live playlist: the live stream that carries it, and its place in the file.
 */
public class SmoothStreamingLivePlaylistEntry
{
	private String streamName;
	private int index;

	public SmoothStreamingLivePlaylistEntry(String streamName, int index)
	{
		this.streamName = streamName;
		this.index = index;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public int getIndex()
	{
		return index;
	}
}
