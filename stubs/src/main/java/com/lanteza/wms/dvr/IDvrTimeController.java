// Stands in for the media server (a host program that is not rebuilt here): only what the plug-in calls.
package com.lanteza.wms.dvr;

public interface IDvrTimeController
{
	/**
	 * The current recording time in ms: the newest stop.
	 */
	public long getCurrentTime();
}
