/*
 * Splits a request path at '/' and takes everything before the first Manifest or QualityLevels(
 * part as app, optional instance and stream name, which may itself hold '/'. Fields stay null when
 * fewer than two parts precede the marker.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

/**
 * The parts of a manifest or fragment URL:
 * <app>[/<instance>]/<stream>/Manifest or <app>[/<instance>]/<stream>/QualityLevels(...)/...
 */
public class SmoothStreamingURL
{
	private String appName = null;
	private String appInstanceName = null;
	private String streamName = null;
	private String queryStr = null;

	/**
	 * With splitQueryStr the query after '?' is taken off the path. The second part of the path
	 * is the instance when a stream name follows it and it holds no ':' (as mp4:<file> does).
	 */
	public SmoothStreamingURL(String context, boolean splitQueryStr)
	{
		String path = context;
		int queryStrIndex = splitQueryStr ? context.indexOf("?") : -1;
		if (queryStrIndex >= 0)
		{
			queryStr = context.substring(queryStrIndex + 1);
			path = context.substring(0, queryStrIndex);
		}
		String[] parts = path.split("/");
		int end = 0;
		while (end < parts.length && !parts[end].equals("Manifest") && !parts[end].startsWith("QualityLevels("))
			end++;
		if (end < 2)
			return;
		appName = parts[0];
		int start = 1;
		// For example, live/inst/cam/Manifest gives instance inst and stream cam, while
		// vod/mp4:dir/a.mp4/Manifest gives no instance and stream mp4:dir/a.mp4.
		if (end > 2 && parts[1].indexOf(":") < 0)
		{
			appInstanceName = parts[1];
			start = 2;
		}
		StringBuffer sb = new StringBuffer(parts[start]);
		for (int i = start + 1; i < end; i++)
			sb.append("/" + parts[i]);
		streamName = sb.toString();
	}

	public String getAppName()
	{
		return appName;
	}

	public String getAppInstanceName()
	{
		return appInstanceName;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public String getQueryStr()
	{
		return queryStr;
	}
}
