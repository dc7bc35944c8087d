// Stands in for the media server (a host program that is not rebuilt here): only what the plug-in calls.
package com.lanteza.wms.dvr;

import com.lanteza.wms.application.IApplicationInstance;

/**
 * Writes the playlists of a DVR store for one player protocol.
 */
public interface IDvrPlayerAdapter
{
	public boolean isPlaylistReady(String playerUrl, IApplicationInstance app, String dvrStoreName, String streamName, long playbackTime);

	public boolean isPlaylistEmpty(String playerUrl, IApplicationInstance app, String dvrStoreName, String streamName, long playbackTime);

	public byte[] getAbsolutePlaylist(String playerUrl, IApplicationInstance app, String dvrStoreName, String streamName, long playbackTime);
}
