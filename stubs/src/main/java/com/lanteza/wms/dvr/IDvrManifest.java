// Stands in for the media server (a host program that is not rebuilt here): only what the plug-in calls.
package com.lanteza.wms.dvr;

import java.util.List;

public interface IDvrManifest
{
	/**
	 * The entries of a track (8 audio, 9 video) from the chunk holding t on.
	 */
	public List<DvrManifestEntry> getDvrEntriesAtTime(int trackId, long t);
}
