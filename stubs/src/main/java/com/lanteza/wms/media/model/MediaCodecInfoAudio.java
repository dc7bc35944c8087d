// Stands in for the media server (a host program that is not rebuilt here): only what the plug-in calls.
package com.lanteza.wms.media.model;

public class MediaCodecInfoAudio
{
	private int codecId;
	private int audioSampleFrequency;
	private int audioChannels;
	private byte[] codecConfig;

	/**
	 * codecId as in FLV: 10 AAC, 2 MP3; codecConfig is the AudioSpecificConfig for AAC.
	 */
	public MediaCodecInfoAudio(int codecId, int audioSampleFrequency, int audioChannels, byte[] codecConfig)
	{
		this.codecId = codecId;
		this.audioSampleFrequency = audioSampleFrequency;
		this.audioChannels = audioChannels;
		this.codecConfig = codecConfig;
	}

	public int getCodecId()
	{
		return codecId;
	}

	public int getAudioSampleFrequency()
	{
		return audioSampleFrequency;
	}

	public int getAudioChannels()
	{
		return audioChannels;
	}

	public byte[] getCodecConfig()
	{
		return codecConfig;
	}
}
