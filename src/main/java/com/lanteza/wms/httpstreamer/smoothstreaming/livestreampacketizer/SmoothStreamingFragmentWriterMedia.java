package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import java.util.ArrayList;
import java.util.List;

/**
 * One fragment of one track, in 100 ns units: its time, duration and samples, and the fragments
 * after it that its read-ahead box lists.
 */
public class SmoothStreamingFragmentWriterMedia
{
	public int trackId = 1;
	public long startTime = 0;
	public long duration = 0;
	public List<byte[]> sampleData = new ArrayList<byte[]>();
	public List<Long> sampleDurations = new ArrayList<Long>();
	public List<Boolean> sampleSyncs = new ArrayList<Boolean>();
	public List<Long> sampleCompositionOffsets = new ArrayList<Long>();

	/**
	 * Null for a fragment that has no read-ahead box (VOD).
	 */
	public long[] readAheadStartTimes = null;
	public long[] readAheadDurations = null;

	public void addSample(byte[] data, long duration, boolean sync, long compositionOffset)
	{
		sampleData.add(data);
		sampleDurations.add(duration);
		sampleSyncs.add(sync);
		sampleCompositionOffsets.add(compositionOffset);
	}
}
