// Stands in for the media server (a host program that is not rebuilt here): only what the plug-in calls.
package com.lanteza.wms.dvr;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;

/**
 * One recorded fragment of one track, with its times, codec info and bitrate.
 */
public class DvrChunk
{
	private DvrManifestEntry manifestEntry;
	private RTPPacketFragmentList fragmentList;
	private Object mediaInfo;
	private int bitrate;

	public DvrChunk(DvrManifestEntry manifestEntry, RTPPacketFragmentList fragmentList, Object mediaInfo, int bitrate)
	{
		this.manifestEntry = manifestEntry;
		this.fragmentList = fragmentList;
		this.mediaInfo = mediaInfo;
		this.bitrate = bitrate;
	}

	public DvrManifestEntry getManifestEntry()
	{
		return manifestEntry;
	}

	public RTPPacketFragmentList getFragmentList()
	{
		return fragmentList;
	}

	public MediaCodecInfoAudio getMediaInfoAudio()
	{
		return mediaInfo instanceof MediaCodecInfoAudio ? (MediaCodecInfoAudio)mediaInfo : null;
	}

	public MediaCodecInfoVideo getMediaInfoVideo()
	{
		return mediaInfo instanceof MediaCodecInfoVideo ? (MediaCodecInfoVideo)mediaInfo : null;
	}

	public int getBitrate()
	{
		return bitrate;
	}
}
