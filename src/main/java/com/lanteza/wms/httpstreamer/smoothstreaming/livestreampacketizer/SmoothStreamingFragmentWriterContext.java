package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

/**
 * What the writer needs of the stream a fragment belongs to.
 */
public class SmoothStreamingFragmentWriterContext
{
	/**
	 * The moof's sequence number: the fragment's number in its track, from 1.
	 */
	public int sequenceNumber = 1;
}
