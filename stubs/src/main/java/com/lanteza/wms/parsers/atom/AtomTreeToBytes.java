// Stands in for the media server (a host program that is not rebuilt here): only what the plug-in calls.
package com.lanteza.wms.parsers.atom;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public class AtomTreeToBytes
{
	/**
	 * Writes the children of root, with each box's size recomputed.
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
		}
		int size = payload.length + 8;
		out.write(new byte[]{(byte)(size >> 24), (byte)(size >> 16), (byte)(size >> 8), (byte)size}, 0, 4);
		out.write(atom.type.getBytes(StandardCharsets.ISO_8859_1), 0, 4);
		out.write(payload, 0, payload.length);
	}
}
