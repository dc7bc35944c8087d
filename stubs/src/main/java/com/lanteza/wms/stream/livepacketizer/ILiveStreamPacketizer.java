// Stands in for the media server (a host program that is not rebuilt here): only what the plug-in calls.
package com.lanteza.wms.stream.livepacketizer;

/**
 * Repackages one live stream for an HTTP streaming protocol. The server makes one a stream and
 * a packetizer name, by the class that its configuration names, and hands it each packet.
 */
public interface ILiveStreamPacketizer
{
	/**
	 * A packet as in an FLV tag: type 9 video, 8 audio; timecode in ms; body as in the tag.
	 */
	public void handlePacket(int type, long timecode, byte[] body);
}
