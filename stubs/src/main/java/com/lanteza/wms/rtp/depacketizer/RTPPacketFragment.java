// Stands in for the media server (a host program that is not rebuilt here): only what the plug-in calls.
package com.lanteza.wms.rtp.depacketizer;

/**
 * A slice of a buffer.
 */
public class RTPPacketFragment
{
	private byte[] buffer;
	private int offset;
	private int len;

	public RTPPacketFragment(byte[] buffer)
	{
		this.buffer = buffer;
		this.offset = 0;
		this.len = buffer.length;
	}

	public byte[] getBuffer()
	{
		return buffer;
	}

	public int getOffset()
	{
		return offset;
	}

	public int getLen()
	{
		return len;
	}
}
