// Stands in for the media server (a host program that is not rebuilt here): only what the plug-in calls.
package com.lanteza.wms.media.h264;

/**
 * The first sequence and picture parameter sets of an AVC decoder configuration record.
 */
public class H264CodecConfigParts
{
	public byte[] sps = null;
	public byte[] pps = null;
}
