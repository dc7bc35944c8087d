// Stands in for the media server (a host program that is not rebuilt here): only what the plug-in calls.
package com.lanteza.util;

public interface IFasterByteArrayWriteReference
{
	/**
	 * Writes len bytes of buf from offset. With keepReference the stream may hold on to buf
	 * instead of copying it, so the caller must not change it afterwards.
	 */
	public void write(byte[] buf, int offset, int len, boolean keepReference);
}
