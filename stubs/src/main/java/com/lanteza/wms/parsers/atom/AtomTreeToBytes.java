// Stands in for the media server (a host program that is not rebuilt here): only what the plug-in calls.
package com.lanteza.wms.parsers.atom;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class AtomTreeToBytes
{
	/**
	 * Writes the children of root, with each box's size recomputed, and the trun data offsets of
	 * a moof moved by as much as the moof has grown.
	 */
	public byte[] toBytes(IAtom root)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Atom atom : ((Atom)root).children)
			write(atom, out);
		return out.toByteArray();
	}

	private void write(Atom atom, ByteArrayOutputStream out)
	{
		byte[] payload = atom.data;
		if (atom.children != null)
		{
			ByteArrayOutputStream children = new ByteArrayOutputStream();
			for (Atom child : atom.children)
				write(child, children);
			payload = children.toByteArray();
			if (atom.type.equals("moof"))
				moveDataOffsets(payload, 0, payload.length, payload.length + 8 - atom.size);
		}
		int size = payload.length + 8;
		out.write(new byte[]{(byte)(size >> 24), (byte)(size >> 16), (byte)(size >> 8), (byte)size}, 0, 4);
		out.write(atom.type.getBytes(StandardCharsets.ISO_8859_1), 0, 4);
		out.write(payload, 0, payload.length);
	}

	/**
	 * Adds delta to the data offset of each trun that has one among the boxes in buf from from to
	 * to (a moof's children) and in their trafs.
	 */
	public static void moveDataOffsets(byte[] buf, int from, int to, int delta)
	{
		ByteBuffer b = ByteBuffer.wrap(buf);
		for (int pos = from; pos < to; pos += b.getInt(pos))
		{
			String type = new String(buf, pos + 4, 4, StandardCharsets.ISO_8859_1);
			if (type.equals("traf"))
				moveDataOffsets(buf, pos + 8, pos + b.getInt(pos), delta);
			else if (type.equals("trun") && (buf[pos + 11] & 1) != 0)
				b.putInt(pos + 16, b.getInt(pos + 16) + delta);
		}
	}
}
