package com.lanteza.wms.httpstreamer.smoothstreaming.util;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class LiveStreamPacketizerSmoothStreamerUtils
{
	private static final int[] AAC_SAMPLE_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};

	/**
	 * Reads a live playlist from the application's content folder:
	 * <smil><body><switch> with one <video src="<stream>" system-bitrate="<bits/s>"/> a bitrate
	 * and at most one <audio src="<stream>" system-bitrate="<bits/s>"/> naming the audio. Null
	 * when the file is missing or is no such playlist.
	 */
	public static SmoothStreamingLivePlaylist parseLivePlaylist(IHTTPStreamerApplicationContext ctx, String streamName, String streamExt)
	{
		File file = new File(ctx.getAppInstance().getContentPath(), streamName);
		if (!file.isFile())
			return null;
		try
		{
			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
			if (!document.getDocumentElement().getNodeName().equals("smil"))
				return null;
			SmoothStreamingLivePlaylist playlist = new SmoothStreamingLivePlaylist();
			NodeList videos = document.getElementsByTagName("video");
			for (int i = 0; i < videos.getLength(); i++)
			{
				Element video = (Element)videos.item(i);
				playlist.addEntry(video.getAttribute("system-bitrate"), video.getAttribute("src"));
			}
			NodeList audios = document.getElementsByTagName("audio");
			if (audios.getLength() > 0)
				playlist.setAudio(((Element)audios.item(0)).getAttribute("src"), ((Element)audios.item(0)).getAttribute("system-bitrate"));
			return playlist.getBitrates().isEmpty() ? null : playlist;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreamerUtils.class).warn("LiveStreamPacketizerSmoothStreamerUtils.parseLivePlaylist[" + file + "]: " + e.toString());
			return null;
		}
	}

	/**
	 * The manifest's QualityLevel of an AAC track with that AudioSpecificConfig.
	 */
	public static String getXMLQualityLevelAudio(String bitrate, byte[] config)
	{
		int[] rateAndChannels = getAACSampleRateAndChannels(config);
		return "<QualityLevel Index=\"0\" Bitrate=\"" + bitrate + "\" FourCC=\"AACL\" SamplingRate=\"" + rateAndChannels[0] + "\" Channels=\"" + rateAndChannels[1] + "\" BitsPerSample=\"16\" PacketSize=\"" + rateAndChannels[1] * 2 + "\" AudioTag=\"255\" CodecPrivateData=\"" + BufferUtils.encodeHexString(config) + "\"/>\n";
	}

	/**
	 * The sampling rate and channel count of an AAC AudioSpecificConfig.
	 */
	public static int[] getAACSampleRateAndChannels(byte[] config)
	{
		int frequencyIndex = ((config[0] & 0x07) << 1) | ((config[1] & 0xff) >> 7);
		if (frequencyIndex != 15)
			return new int[]{AAC_SAMPLE_RATES[frequencyIndex], (config[1] >> 3) & 0x0f};
		int sampleRate = ((config[1] & 0x7f) << 17) | ((config[2] & 0xff) << 9) | ((config[3] & 0xff) << 1) | ((config[4] & 0xff) >> 7);
		return new int[]{sampleRate, (config[4] >> 3) & 0x0f};
	}
}
