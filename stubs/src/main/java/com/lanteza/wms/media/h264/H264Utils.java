// Stands in for the media server (a host program that is not rebuilt here): only what the plug-in calls.
package com.lanteza.wms.media.h264;

import java.io.ByteArrayOutputStream;

public class H264Utils
{
	private static final byte[] START_CODE = {0, 0, 0, 1};

	/**
	 * Splits an AVC decoder configuration record into its first SPS and PPS; null when it is
	 * malformed.
	 */
	public static H264CodecConfigParts breakApartAVCC(byte[] buf, int offset, int len)
	{
		try
		{
			int end = offset + len;
			if (len < 7 || buf[offset] != 1 || (buf[offset + 5] & 0x1f) < 1)
				return null;
			H264CodecConfigParts parts = new H264CodecConfigParts();
			int pos = offset + 6;
			for (int set = 0; set < 2; set++)
			{
				int count = set == 0 ? buf[offset + 5] & 0x1f : buf[pos++] & 0xff;
				for (int i = 0; i < count; i++)
				{
					int size = ((buf[pos] & 0xff) << 8) | (buf[pos + 1] & 0xff);
					pos += 2;
					if (size == 0 || pos + size > end)
						return null;
					byte[] nal = new byte[size];
					System.arraycopy(buf, pos, nal, 0, size);
					pos += size;
					if (i == 0 && set == 0)
						parts.sps = nal;
					else if (i == 0)
						parts.pps = nal;
				}
			}
			return parts.pps == null ? null : parts;
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			return null;
		}
	}

	/**
	 * The SPS and PPS, each after a 00 00 00 01 start code.
	 */
	public static byte[] configPartsToSmoothPrivateData(H264CodecConfigParts parts)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(START_CODE, 0, 4);
		out.write(parts.sps, 0, parts.sps.length);
		out.write(START_CODE, 0, 4);
		out.write(parts.pps, 0, parts.pps.length);
		return out.toByteArray();
	}
}
