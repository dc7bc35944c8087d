// Stands in for the media server (a host program that is not rebuilt here): only what the plug-in calls.
package com.lanteza.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class HTTPUtils
{
	public static Map<String, String> splitQueryStr(String queryStr)
	{
		Map<String, String> ret = new LinkedHashMap<String, String>();
		if (queryStr == null)
			return ret;
		for (String param : queryStr.split("&"))
		{
			if (param.length() == 0)
				continue;
			int i = param.indexOf("=");
			ret.put(i < 0 ? param : param.substring(0, i), i < 0 ? "" : param.substring(i + 1));
		}
		return ret;
	}

	public static String assembleQueryStr(Map<String, String> queryStrMap)
	{
		StringBuffer sb = new StringBuffer();
		for (Map.Entry<String, String> entry : queryStrMap.entrySet())
		{
			if (sb.length() > 0)
				sb.append("&");
			sb.append(entry.getKey());
			if (entry.getValue().length() > 0)
				sb.append("=" + entry.getValue());
		}
		return sb.toString();
	}
}
