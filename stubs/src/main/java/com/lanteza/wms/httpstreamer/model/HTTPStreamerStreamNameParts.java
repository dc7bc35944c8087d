// Stands in for the media server (a host program that is not rebuilt here): only what the plug-in calls.
package com.lanteza.wms.httpstreamer.model;

/**
 * A requested stream name taken apart: the name without its prefix, its type (mp4, smil or flv
 * for a live stream) and the name to ask an origin for.
 */
public class HTTPStreamerStreamNameParts
{
	public String resolvedName = null;
	public String streamExt = null;
	public String repeaterName = null;
}
