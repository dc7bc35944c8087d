package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;

import java.util.List;

/**
 * The Smooth Streaming view of a VOD file: its manifest and its fragments.
 */
public interface IHTTPStreamerSmoothStreamerIndex
{
	/**
	 * The stream names a session of this file may fetch.
	 */
	public List<String> getStreamNames();

	/**
	 * The whole manifest, with {sessionid} and {query} left for the adapter to fill.
	 */
	public String getPlaylistStr();

	/**
	 * The fragment of that type (9 video, 8 audio) whose start time (100 ns units) is chunkId,
	 * the moof alone when isInfo; null when there is none.
	 */
	public RTPPacketFragmentList getFragment(int fragmentType, int bitrate, long chunkId, boolean isInfo);
}
