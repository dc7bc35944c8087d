// Stands in for the media server (a host program that is not rebuilt here): only what the plug-in calls.
package com.lanteza.wms.stream;

import com.lanteza.wms.util.IOPerformanceCounter;

public interface IMediaStream
{
	public String getName();

	public IOPerformanceCounter getMediaIOPerformance();
}
