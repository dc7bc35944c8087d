// Stands in for the media server (a host program that is not rebuilt here): only what the plug-in calls.
package com.lanteza.wms.logging;

import java.util.logging.Logger;

public class WMSLoggerFactory
{
	public static WMSLogger getLogger(Class<?> category)
	{
		return new WMSLogger(Logger.getLogger(category == null ? "com.lanteza.wms" : category.getName()));
	}
}
