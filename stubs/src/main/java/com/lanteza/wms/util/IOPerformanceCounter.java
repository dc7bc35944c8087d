// Stands in for the media server (a host program that is not rebuilt here): only what the plug-in calls.
package com.lanteza.wms.util;

/**
 * Counts what is sent.
 */
public class IOPerformanceCounter
{
	private long bytesOut = 0;
	private long messagesOut = 0;

	public synchronized void incrementMessagesOut(long bytes, int count)
	{
		bytesOut += bytes;
		messagesOut += count;
	}
}
