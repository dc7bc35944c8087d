/*
 * Parses a fragment request path into bitrate, track type (9 video, 8 audio), start time, whether
 * only the moof is wanted, and session id. Any parse failure, such as a missing QualityLevels or
 * Fragments part or a non-numeric value, is caught and gives null, as does a track name other than
 * video or audio.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

/**
 * What a fragment URL names: .../QualityLevels(<bitrate>)/Fragments(<video|audio>=<start>)/...Sessions(<id>).ismv
 * with FragmentInfo( in place of Fragments( for the moof alone. Start times are in 100 ns units.
 */
public class SmoothStreamerFragmentId
{
	private int bitrate = 0;
	private int fragmentType = 0;
	private long startTimecode = 0;
	private boolean info = false;
	private String sessionId = null;

	/**
	 * Returns null for a URL that names no audio or video fragment.
	 */
	public static SmoothStreamerFragmentId parseURL(String context)
	{
		try
		{
			// The query string is dropped first, so parentheses in it are never matched.
			String path = context.indexOf("?") >= 0 ? context.substring(0, context.indexOf("?")) : context;
			SmoothStreamerFragmentId fragmentId = new SmoothStreamerFragmentId();
			fragmentId.bitrate = Integer.parseInt(getArgument(path, "/QualityLevels("));
			String media = getArgument(path, "/Fragments(");
			if (media == null)
			{
				media = getArgument(path, "/FragmentInfo(");
				fragmentId.info = true;
			}
			int equalsIndex = media.indexOf("=");
			String type = media.substring(0, equalsIndex);
			fragmentId.fragmentType = type.equals("video") ? 9 : type.equals("audio") ? 8 : 0;
			fragmentId.startTimecode = Long.parseLong(media.substring(equalsIndex + 1));
			fragmentId.sessionId = getArgument(path, "Sessions(");
			return fragmentId.fragmentType == 0 ? null : fragmentId;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	private static String getArgument(String path, String name)
	{
		// lastIndexOf takes the last occurrence, so the same marker inside a stream name does not
		// hide the real one; the value runs to the next ')'.
		int start = path.lastIndexOf(name);
		if (start < 0)
			return null;
		start += name.length();
		return path.substring(start, path.indexOf(")", start));
	}

	public int getBitrate()
	{
		return bitrate;
	}

	public int getFragmentType()
	{
		return fragmentType;
	}

	public long getStartTimecode()
	{
		return startTimecode;
	}

	/**
	 * The fragment's id within its track: its start time.
	 */
	public long getChunkId()
	{
		return startTimecode;
	}

	public boolean isInfo()
	{
		return info;
	}

	public String getSessionId()
	{
		return sessionId;
	}
}
