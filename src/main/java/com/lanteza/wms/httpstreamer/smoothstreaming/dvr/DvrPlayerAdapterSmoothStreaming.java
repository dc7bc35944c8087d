package com.lanteza.wms.httpstreamer.smoothstreaming.dvr;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlayerAdapterBase;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStore;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerAdapterSmoothStreamer;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.List;

/**
 * Sample adapter for reading DVR data and re-packaging for delivery by the player adapter.
 */
public class DvrPlayerAdapterSmoothStreaming extends DvrPlayerAdapterBase {
	
	private static final String CLASSNAME = "DvrPlayerAdapterSmoothStreaming";

	/* 
	 * @see com.lanteza.wms.dvr.DvrPlayerAdapterBase#getAbsolutePlaylist(java.lang.String, com.lanteza.wms.application.IApplicationInstance, java.lang.String, java.lang.String, long)
	 */
	@Override
	public byte[] getAbsolutePlaylist(String playerUrl, IApplicationInstance app, String dvrStoreName, String streamExt, long playbackTime) {
		// A missing argument returns null instead of throwing.
		if (playerUrl == null || app == null || dvrStoreName == null || streamExt == null)
			return null;

		IDvrStore dvrStore = app.getStreams().getDvrStore(dvrStoreName, false);
		return getAbsolutePlaylist(dvrStore, streamExt, playbackTime);
	}
	
	/*
	 * @see com.lanteza.wms.dvr.DvrPlayerAdapterBase#getAbsolutePlaylist(com.lanteza.wms.dvr.IDvrStore, java.lang.String, long)
	 */
	@Override
	public byte[] getAbsolutePlaylist(IDvrStore dvr, String streamExt, long dvrTime) {
		if (dvr == null || streamExt == null)
			return null;
		
		String dvrStoreName = dvr.getDvrStoreName();
		int lookaheadChunks = dvr.getMinimumAvailableChunks();
		
		WMSLoggerFactory.getLogger(DvrPlayerAdapterSmoothStreaming.class).info(String.format("%s.getAbsolutePlaylist() dvr=%s streamName=%s t=%d", CLASSNAME, dvr, streamExt, dvrTime));   

		StringBuffer result = new StringBuffer();
		result.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n").append("\n");
		// The fixed Timescale here must match the per-track Timescale values and the scaling in
		// recordsToManifestChunks.
		result.append(String.format("<SmoothStreamingMedia MajorVersion=\"2\" MinorVersion=\"1\" Duration=\"0\" Timescale=\"10000000\" LookAheadFragmentCount=\"%d\" DVRWindowLength=\"0\" IsLive=\"TRUE\">", lookaheadChunks)).append("\n");
		
		IDvrStreamStore streamStore = dvr.getStreamStore(streamExt, false);
		// Returning here drops the header already built, so the caller gets null rather than a
		// partial manifest.
		if (streamStore == null)
			return null;
		
		// The requested time is replaced by a start time the stream store accepts. Every lookup
		// below uses this value, not dvrTime.
		long validatedTime = determineDvrStartTime(dvrTime, streamStore);
		
		// 8 = audio, 9 = video
		long audioTime = streamStore.calculateClosestTime(8, validatedTime);
		
		DvrChunk audioChunk = dvr.getDvrChunkAtTime(streamExt, 8, audioTime);   // first recorded audio chunk preceeding/equal to desired
		DvrChunk videoChunk = dvr.getDvrChunkAtTime(streamExt, 9, validatedTime);   // first recorded video chunk preceeding/equal to desired
		
		
		// create lists of manifest entries of the appropriate type. the chunks carry the media info neccessary to generate codec info.
		IDvrManifest streamRecord = streamStore.getManifest();
		
		// The entry lists set each track's Chunks count and c elements. An empty list leaves that
		// track out of the manifest.
		List<DvrManifestEntry> videoChunks = streamRecord.getDvrEntriesAtTime(9, validatedTime);
		List<DvrManifestEntry> audioChunks = streamRecord.getDvrEntriesAtTime(8, audioTime);
		
		// Video is written before audio.
		result.append(getVideoManifest(videoChunks, videoChunk, dvrStoreName));
		result.append(getAudioManifest(audioChunks, audioChunk, dvrStoreName));
		
		result.append("</SmoothStreamingMedia>\n");
		
		return result.toString().getBytes();
	}

	/* 
	 * @see com.lanteza.wms.dvr.DvrPlayerAdapterBase#getDeltaPlaylist(java.lang.String, com.lanteza.wms.application.IApplicationInstance, java.lang.String, java.lang.String, long)
	 */
	@Override
	public byte[] getDeltaPlaylist(String playerUrl, IApplicationInstance app, String dvrStoreName, String streamExt, long delta) {
		if (playerUrl == null || app == null || dvrStoreName == null || streamExt == null)
			return null;

		IDvrStore dvrStore = app.getStreams().getDvrStore(dvrStoreName, false);
		return getDeltaPlaylist(dvrStore, streamExt, delta);	
	}

	/*
	 * @see com.lanteza.wms.dvr.DvrPlayerAdapterBase#getDeltaPlaylist(com.lanteza.wms.dvr.IDvrStore, java.lang.String, long)
	 */
	@Override
	public byte[] getDeltaPlaylist(IDvrStore dvr, String streamExt, long delta) {
		if (dvr == null || streamExt == null)
			return null;
		
		IDvrStreamStore streamStore = dvr.getStreamStore(streamExt, false);
		if (streamStore == null)
			return null;

		// Adjust the time by the dvr recording time.
		long dvrTime = streamStore.getTimeController().getCurrentTime();
		// The delta is in seconds and the recording clock is in milliseconds, so it is scaled by
		// 1000. A negative delta moves back from the current time, and the result is clamped at 0.
		// For example, a current time of 60000 with delta -90 gives -30000, which becomes 0.
		long adjTime = dvrTime + (1000 * delta);
		if (adjTime < 0)
			adjTime = 0;
		
		WMSLoggerFactory.getLogger(DvrPlayerAdapterSmoothStreaming.class).info(String.format("%s.getDeltaPlaylist() dvrTime=%d delta=%d t=%d", CLASSNAME, dvrTime, delta, adjTime));   

		return getAbsolutePlaylist(dvr, streamExt, adjTime);
	}

	/**
	 * per track manifest 
	 * 
	 * @param audioEntries
	 * @param dvrChunk
	 * @param dvrStoreName
	 * 
	 * @return
	 */
	private String getAudioManifest(List<DvrManifestEntry> audioEntries, DvrChunk dvrChunk, String dvrStoreName) {

		StringBuffer manifest = new StringBuffer();
		int count = audioEntries.size();
		if (count > 0) {
			
			// Codec details come from the chunk found at the lookup time, not from the entries, so
			// a single QualityLevel describes the whole list.
			MediaCodecInfoAudio mediaInfo = dvrChunk.getMediaInfoAudio();
			int codecType = mediaInfo.getCodecId();
			int sampleRate = mediaInfo.getAudioSampleFrequency();
			String codecHexString = BufferUtils.encodeHexString(mediaInfo.getCodecConfig());
			int bitrate = dvrChunk.getBitrate();
			
			// Any codec id other than 10 or 2 keeps the AAC FourCC and tag.
			String fourCC = "AACL";				// default AAC
			String audioTagStr = "255";
			if (codecType == 10) {				// AAC
				fourCC = "AACL";			
				audioTagStr = "255";
			} else if (codecType == 2)	 {		// WMA
				fourCC = "WMAP";
				audioTagStr = "85";
			}
			
			// Only %s is filled in by String.format. The braced placeholders stay literal for the
			// player to expand per request.
			String urlFormat="QualityLevels({bitrate})/Fragments(audio={start time})/WowzaSessions({sessionid}).isma?DVR=%s";
			String localurl = String.format(urlFormat, dvrStoreName);		
			
			manifest.append(String.format("<StreamIndex Type=\"audio\" Chunks=\"%d\" QualityLevels=\"1\" Timescale=\"10000000\" Url=\"%s\">", count, localurl)).append("\n");
			manifest.append(String.format("<QualityLevel Bitrate=\"%d\" FourCC=\"%s\" SamplingRate=\"%d\" Channels=\"%d\" BitsPerSample=\"16\" PacketSize=\"2\" AudioTag=\"%s\" CodecPrivateData=\"%s\" />", bitrate, fourCC, sampleRate, mediaInfo.getAudioChannels(), audioTagStr, codecHexString)).append("\n");
			
			manifest.append(recordsToManifestChunks(audioEntries));
			manifest.append("</StreamIndex>").append("\n");
		}
		
		return manifest.toString();
	}


	private String getVideoManifest(List<DvrManifestEntry> videoEntries, DvrChunk dvrChunk, String dvrStoreName) {

		StringBuffer manifest = new StringBuffer();
		int count = videoEntries.size();
		if (count > 0) {
			MediaCodecInfoVideo mediaInfo = dvrChunk.getMediaInfoVideo();
			int height = mediaInfo.getDisplayHeight();
			int width = mediaInfo.getDisplayWidth();
			
			byte[] codecConfig = mediaInfo.getCodecConfig();
			String codecPrivateDataAttribute = "";
			// If the AVCC config cannot be split, the CodecPrivateData attribute is left out of
			// the QualityLevel.
			H264CodecConfigParts configParts = H264Utils.breakApartAVCC(codecConfig, 0, codecConfig.length);
			if (configParts != null) {
				byte[] smoothPrivateData = H264Utils.configPartsToSmoothPrivateData(configParts);
				codecPrivateDataAttribute = "CodecPrivateData=\"" + BufferUtils.encodeHexString(smoothPrivateData) + "\"";
			}
			
			int bitrate = dvrChunk.getBitrate();
			
			String fourCC = "H264";
			String urlFormat="QualityLevels({bitrate})/Fragments(video={start time})/WowzaSessions({sessionid}).ismv?DVR=%s";
			String localurl = String.format(urlFormat, dvrStoreName);		

			manifest.append(String.format("<StreamIndex Type=\"video\" Chunks=\"%d\" QualityLevels=\"1\" MaxWidth=\"%d\" MaxHeight=\"%d\" DisplayWidth=\"%d\" DisplayHeight=\"%d\" Timescale=\"10000000\" Url=\"%s\">", count, width, height, width, height, localurl)).append("\n");
			manifest.append(String.format("<QualityLevel Index=\"0\" Bitrate=\"%d\" FourCC=\"%s\" MaxWidth=\"%d\" MaxHeight=\"%d\" %s />", bitrate, fourCC, width, height, codecPrivateDataAttribute)).append("\n");
			
			manifest.append(recordsToManifestChunks(videoEntries));
			manifest.append("</StreamIndex>").append("\n");
		}
		
		return manifest.toString();
	}

	/**
	 * Emits one c element per entry, in list order, with start time and duration in manifest
	 * units.
	 */
	private String recordsToManifestChunks(List<DvrManifestEntry> audioRecords) {
		StringBuffer chunks = new StringBuffer();
		int recordCount = audioRecords.size();
		if (recordCount > 0) {
			for (int j = 0; j < recordCount; j++) {
				DvrManifestEntry rec = audioRecords.get(j);
				long startTimecode = rec.getStartTimecode();
				long stopTimecode = rec.getStopTimecode();
				// Timecodes are in milliseconds and the manifest Timescale is 10000000 (100 ns
				// units), so both are scaled by 10000. For example, an entry from 2500 to 4500 ms
				// gives t="25000000" d="20000000".
				chunks.append(String.format("<c t=\"%d\" d=\"%d\"/>", startTimecode * 10000, (stopTimecode - startTimecode) * 10000)).append("\n");
			}
		}
		
		return chunks.toString();
	}

	@Override
	public Object convertDvrChunks(DvrManifestEntry vidEntry, DvrChunk vidChunk, DvrManifestEntry audEntry, DvrChunk audChunk) {
		WMSLoggerFactory.getLogger(HTTPStreamerAdapterSmoothStreamer.class).info(CLASSNAME + ".convertDvrChunk" + " vidChunk=" + vidChunk);
		
        return null;
	}
}
