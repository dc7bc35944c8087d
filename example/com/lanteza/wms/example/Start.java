/*
 * Builds the adapter by reflection through its no-argument constructor and prints it. When that
 * constructor throws a LicensingException, which reflection wraps in an InvocationTargetException,
 * main prints the cause and exits with status 1; any other failure propagates out of main.
 */
package com.lanteza.wms.example;

import com.lanteza.wms.server.LicensingException;

import java.lang.reflect.InvocationTargetException;

/**
 * Does the server's part at start-up: it makes the adapter by the class name that its streamer
 * configuration gives. No licence is installed, so the adapter refuses to start.
 */
public class Start
{
	public static final String ADAPTER_CLASS = "com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerAdapterSmoothStreamer";

	public static void main(String[] args) throws Exception
	{
		try
		{
			Object adapter = Class.forName(ADAPTER_CLASS).getDeclaredConstructor().newInstance();
			System.out.println("Started: " + adapter);
		}
		catch (InvocationTargetException e)
		{
			if (!(e.getCause() instanceof LicensingException))
				throw e;
			System.out.println("The adapter refused to start: " + e.getCause());
			System.exit(1);
		}
	}
}
