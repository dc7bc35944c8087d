// Stands in for the media server (a host program that is not rebuilt here): only what the plug-in calls.
package com.lanteza.wms.dvr;

/**
 * The times of one recorded chunk, in ms.
 */
public class DvrManifestEntry
{
	private long startTimecode;
	private long stopTimecode;

	public DvrManifestEntry(long startTimecode, long stopTimecode)
	{
		this.startTimecode = startTimecode;
		this.stopTimecode = stopTimecode;
	}

	public long getStartTimecode()
	{
		return startTimecode;
	}

	public long getStopTimecode()
	{
		return stopTimecode;
	}
}
