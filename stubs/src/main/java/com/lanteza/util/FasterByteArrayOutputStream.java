// Stands in for the media server (a host program that is not rebuilt here): only what the plug-in calls.
package com.lanteza.util;

import java.io.ByteArrayOutputStream;

public class FasterByteArrayOutputStream extends ByteArrayOutputStream implements IFasterByteArrayWriteReference
{
	public void write(byte[] buf, int offset, int len, boolean keepReference)
	{
		write(buf, offset, len);
	}
}
