// Stands in for the media server (a host program that is not rebuilt here): only what the plug-in calls.
package com.lanteza.wms.media.model;

public class MediaCodecInfoVideo
{
	private int displayWidth;
	private int displayHeight;
	private byte[] codecConfig;

	/**
	 * codecConfig is the AVC decoder configuration record.
	 */
	public MediaCodecInfoVideo(int displayWidth, int displayHeight, byte[] codecConfig)
	{
		this.displayWidth = displayWidth;
		this.displayHeight = displayHeight;
		this.codecConfig = codecConfig;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public byte[] getCodecConfig()
	{
		return codecConfig;
	}
}
