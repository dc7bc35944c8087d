// Stands in for the media server (a host program that is not rebuilt here): only what the plug-in calls.
package com.lanteza.wms.dvr;

public interface IDvrStreamStore
{
	/**
	 * The start of the track's chunk holding t; t itself when the track has no chunks.
	 */
	public long calculateClosestTime(int trackId, long t);

	public IDvrManifest getManifest();

	public IDvrTimeController getTimeController();
}
