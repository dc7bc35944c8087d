// Stands in for the media server (a host program that is not rebuilt here): only what the plug-in calls.
package com.lanteza.wms.rtp.depacketizer;

import java.util.ArrayList;
import java.util.List;

/**
 * Buffer slices that are sent one after the other.
 */
public class RTPPacketFragmentList
{
	private List<RTPPacketFragment> fragments = new ArrayList<RTPPacketFragment>();

	public List<RTPPacketFragment> getFragments()
	{
		return fragments;
	}

	public void addPacketFragment(RTPPacketFragment fragment)
	{
		fragments.add(fragment);
	}

	public void clearFragment()
	{
		fragments.clear();
	}
}
