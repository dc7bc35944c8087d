// Stands in for the media server (a host program that is not rebuilt here): only what the plug-in calls.
package com.lanteza.wms.parsers.atom;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AtomBytesToTree
{
	private static final List<String> CONTAINERS = Arrays.asList("moov", "trak", "mdia", "minf", "stbl", "mvex", "moof", "traf");

	/**
	 * Parses the boxes in buf into the children of a root box that has no type of its own.
	 */
	public IAtom bytesToAtoms(byte[] buf)
	{
		Atom root = new Atom("");
		root.children = parse(buf, 0, buf.length);
		return root;
	}

	private List<Atom> parse(byte[] buf, int offset, int end)
	{
		List<Atom> atoms = new ArrayList<Atom>();
		while (offset + 8 <= end)
		{
			int size = ((buf[offset] & 0xff) << 24) | ((buf[offset + 1] & 0xff) << 16) | ((buf[offset + 2] & 0xff) << 8) | (buf[offset + 3] & 0xff);
			if (size == 0)
				size = end - offset;
			if (size < 8 || offset + size > end)
				throw new IllegalArgumentException("Bad box size at " + offset + ": " + size);
			Atom atom = new Atom(new String(buf, offset + 4, 4, StandardCharsets.ISO_8859_1));
			atom.size = size;
			if (CONTAINERS.contains(atom.type))
				atom.children = parse(buf, offset + 8, offset + size);
			else
				atom.data = Arrays.copyOfRange(buf, offset + 8, offset + size);
			atoms.add(atom);
			offset += size;
		}
		return atoms;
	}
}
