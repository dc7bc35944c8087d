// Stands in for the media server (a host program that is not rebuilt here): only what the plug-in calls.
package com.lanteza.wms.logging;

import com.lanteza.wms.stream.IMediaStream;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The server's logger, on java.util.logging.
 */
public class WMSLogger
{
	private Logger logger;

	public WMSLogger(Logger logger)
	{
		this.logger = logger;
	}

	public boolean isDebugEnabled()
	{
		return logger.isLoggable(Level.FINE);
	}

	public void info(String message)
	{
		logger.info(message);
	}

	public void warn(String message)
	{
		logger.warning(message);
	}

	public void error(String message)
	{
		logger.severe(message);
	}

	/**
	 * An access log line: what happened to which stream, with its status.
	 */
	public void info(String message, IMediaStream stream, String category, String event, int status, String context)
	{
		logger.info(category + " " + event + " " + status + " " + context + (stream == null ? "" : " [" + stream.getName() + "]") + (message == null ? "" : " " + message));
	}
}
