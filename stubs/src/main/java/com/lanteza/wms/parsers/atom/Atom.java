// Stands in for the media server (a host program that is not rebuilt here): only what the plug-in calls.
package com.lanteza.wms.parsers.atom;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class Atom implements IAtom
{
	String type;
	int size;
	byte[] data = null;
	List<Atom> children = null;

	Atom(String type)
	{
		this.type = type;
	}

	public IAtom getAtom(String type)
	{
		return getAtom(type, null);
	}

	public IAtom getAtom(String type, byte[] uuid)
	{
		for (Atom child : children)
		{
			if (child.matches(type, uuid))
				return child;
		}
		return null;
	}

	public void removeAtom(String type, byte[] uuid)
	{
		for (Iterator<Atom> i = children.iterator(); i.hasNext();)
		{
			if (i.next().matches(type, uuid))
				i.remove();
		}
	}

	public void setData(byte[] data)
	{
		this.data = data;
	}

	private boolean matches(String type, byte[] uuid)
	{
		if (!this.type.equals(type))
			return false;
		return uuid == null || (data != null && data.length >= 16 && Arrays.equals(Arrays.copyOf(data, 16), uuid));
	}
}
