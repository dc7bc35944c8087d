/*
 * Computes every box size first, allocates one buffer of exactly that size and writes the boxes in
 * order. When readAheadStartTimes is null the tfrf box is left out and every enclosing size
 * shrinks to match; an empty array still writes a tfrf with no entries. With infoOnly the mdat is
 * left out but the moof stays the same.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Writes a Smooth Streaming fragment: moof (mfhd; traf with tfhd, trun, the tfxd time box and
 * the tfrf read-ahead box) and mdat.
 */
public class SmoothStreamingFragmentWriter
{
	/**
	 * The id of the tfrf box: d4807ef2-ca39-4695-8e54-26cb9e46a79f.
	 */
	public static final byte[] READ_AHEAD_GUID_BYTES = {(byte)0xd4, (byte)0x80, 0x7e, (byte)0xf2, (byte)0xca, 0x39, 0x46, (byte)0x95, (byte)0x8e, 0x54, 0x26, (byte)0xcb, (byte)0x9e, 0x46, (byte)0xa7, (byte)0x9f};

	/**
	 * The id of the tfxd box: 6d1d9b05-42d5-44e6-80e2-141daff757b2.
	 */
	public static final byte[] TIME_GUID_BYTES = {0x6d, 0x1d, (byte)0x9b, 0x05, 0x42, (byte)0xd5, 0x44, (byte)0xe6, (byte)0x80, (byte)0xe2, 0x14, 0x1d, (byte)0xaf, (byte)0xf7, 0x57, (byte)0xb2};

	// trun flags: data offset, and per sample its duration, size, flags and composition offset
	private static final int TRUN_FLAGS = 0x000F01;
	private static final int SAMPLE_FLAGS_SYNC = 0x02000000;
	private static final int SAMPLE_FLAGS_NON_SYNC = 0x01010000;

	/**
	 * The fragment's bytes: moof and mdat, or the moof alone when infoOnly.
	 */
	public static byte[] writeFragment(SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia media, boolean infoOnly)
	{
		int sampleCount = media.sampleData.size();
		int dataSize = 0;
		for (byte[] data : media.sampleData)
			dataSize += data.length;
		// Each sample adds 16 bytes (four ints) to trun; the tfxd box is 44 (header, id, version
		// and flags, two longs); mfhd and tfhd are 16 each. With 3 samples and 2 read-ahead
		// entries: trun 68, tfrf 61, traf 8 + 16 + 68 + 44 + 61 = 197, moof 221.
		int readAheadSize = media.readAheadStartTimes == null ? 0 : 29 + 16 * media.readAheadStartTimes.length;
		int trunSize = 20 + 16 * sampleCount;
		int trafSize = 8 + 16 + trunSize + 44 + readAheadSize;
		int moofSize = 8 + 16 + trafSize;

		ByteBuffer buf = ByteBuffer.allocate(moofSize + (infoOnly ? 0 : 8 + dataSize));
		writeHeader(buf, moofSize, "moof");
		writeHeader(buf, 16, "mfhd").putInt(0).putInt(context.sequenceNumber);
		writeHeader(buf, trafSize, "traf");
		writeHeader(buf, 16, "tfhd").putInt(0).putInt(media.trackId);
		// The data offset counts from the moof's first byte, so moofSize + 8 skips the mdat header
		// to the first sample byte.
		writeHeader(buf, trunSize, "trun").putInt(TRUN_FLAGS).putInt(sampleCount).putInt(moofSize + 8);
		for (int i = 0; i < sampleCount; i++)
		{
			buf.putInt((int)(long)media.sampleDurations.get(i)).putInt(media.sampleData.get(i).length);
			buf.putInt(media.sampleSyncs.get(i) ? SAMPLE_FLAGS_SYNC : SAMPLE_FLAGS_NON_SYNC).putInt((int)(long)media.sampleCompositionOffsets.get(i));
		}
		// Version 1 sits in the top byte, then a 64-bit start time and duration.
		writeHeader(buf, 44, "uuid").put(TIME_GUID_BYTES).putInt(0x01000000).putLong(media.startTime).putLong(media.duration);
		if (media.readAheadStartTimes != null)
		{
			// Written straight into the backing array, so the position is advanced by hand
			// afterwards; this needs the array offset 0 that ByteBuffer.allocate gives.
			writeAtomUUIDReadAhead(buf.array(), buf.position(), context, media);
			buf.position(buf.position() + readAheadSize);
		}
		if (!infoOnly)
		{
			writeHeader(buf, 8 + dataSize, "mdat");
			for (byte[] data : media.sampleData)
				buf.put(data);
		}
		return buf.array();
	}

	/**
	 * Writes the whole tfrf box at offset: size, type, id, version 1, flags, the entry count, then
	 * a 64-bit time and duration an entry; 29 bytes and 16 an entry.
	 */
	public static void writeAtomUUIDReadAhead(byte[] buf, int offset, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia media)
	{
		int count = media.readAheadStartTimes.length;
		ByteBuffer out = ByteBuffer.wrap(buf, offset, 29 + 16 * count);
		// Version 1 makes each entry a 64-bit time and a 64-bit duration; the count is one byte.
		writeHeader(out, 29 + 16 * count, "uuid").put(READ_AHEAD_GUID_BYTES).putInt(0x01000000).put((byte)count);
		for (int i = 0; i < count; i++)
			out.putLong(media.readAheadStartTimes[i]).putLong(media.readAheadDurations[i]);
	}

	private static ByteBuffer writeHeader(ByteBuffer buf, int size, String type)
	{
		// The size includes this 8-byte header, and ISO-8859-1 writes each of the four type
		// characters as one byte.
		return buf.putInt(size).put(type.getBytes(StandardCharsets.ISO_8859_1));
	}
}
