// Stands in for the media server (a host program that is not rebuilt here): only what the plug-in calls.
package com.lanteza.wms.dvr;

import com.lanteza.wms.parsers.atom.AtomTreeToBytes;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;

import java.nio.ByteBuffer;

/**
 * The recorder's chunk maker: it stores a fragment (moof, mdat) with two uuid boxes of its own
 * at the start of the moof: the DVR header info (start and stop in ms) and the codec info (the
 * codec configuration). The trun data offsets move with them.
 */
public class DvrChunkCreator
{
	public static final byte[] DVR_HEADER_INFO_GUID_BYTES = {(byte)0x8e, 0x1f, 0x5a, 0x62, 0x3c, 0x47, 0x4b, (byte)0x9d, (byte)0xa1, 0x0e, 0x27, (byte)0xd4, 0x60, 0x13, (byte)0xb5, 0x79};
	public static final byte[] CODEC_INFO_GUID_BYTES = {0x41, (byte)0xc3, 0x06, (byte)0xd9, 0x72, 0x5e, 0x48, 0x11, (byte)0x9b, 0x2a, (byte)0xf0, 0x6c, 0x14, (byte)0xe8, 0x53, 0x3d};

	public static DvrChunk createChunk(DvrManifestEntry entry, byte[] fragment, Object mediaInfo, int bitrate)
	{
		DvrChunk chunk = new DvrChunk(entry, new RTPPacketFragmentList(), mediaInfo, bitrate);
		byte[] codecConfig = chunk.getMediaInfoAudio() != null ? chunk.getMediaInfoAudio().getCodecConfig() : chunk.getMediaInfoVideo() != null ? chunk.getMediaInfoVideo().getCodecConfig() : new byte[0];
		byte[] header = ByteBuffer.allocate(16).putLong(entry.getStartTimecode()).putLong(entry.getStopTimecode()).array();
		byte[] headerBox = uuidBox(DVR_HEADER_INFO_GUID_BYTES, header);
		byte[] codecBox = uuidBox(CODEC_INFO_GUID_BYTES, codecConfig);
		int moofSize = ByteBuffer.wrap(fragment).getInt();
		int inserted = headerBox.length + codecBox.length;
		ByteBuffer buf = ByteBuffer.allocate(fragment.length + inserted);
		buf.putInt(moofSize + inserted).put(fragment, 4, 4).put(headerBox).put(codecBox);
		buf.put(fragment, 8, fragment.length - 8);
		AtomTreeToBytes.moveDataOffsets(buf.array(), 8, moofSize + inserted, inserted);
		chunk.getFragmentList().addPacketFragment(new RTPPacketFragment(buf.array()));
		return chunk;
	}

	private static byte[] uuidBox(byte[] uuid, byte[] payload)
	{
		return ByteBuffer.allocate(24 + payload.length).putInt(24 + payload.length).put("uuid".getBytes()).put(uuid).put(payload).array();
	}
}
