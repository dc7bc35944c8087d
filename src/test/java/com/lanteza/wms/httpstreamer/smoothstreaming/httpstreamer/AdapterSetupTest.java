package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.RtmpResponseMessage;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class AdapterSetupTest
{
	@Test(expected = LicensingException.class)
	public void constructorRefusesWithoutLicence() throws Exception
	{
		new HTTPStreamerAdapterSmoothStreamer();
	}

	@Test
	public void canHandleMatchesRequestFiltersWithoutQuery() throws Exception
	{
		TestServer server = new TestServer();
		assertTrue(server.adapter.canHandle("live/myStream/Manifest?a=1"));
		assertFalse(server.adapter.canHandle("live/myStream/playlist.m3u8"));
	}

	@Test
	public void clientAccessPolicyServedFromVHostConf() throws Exception
	{
		TestServer server = new TestServer();
		assertEquals(404, server.get("/clientaccesspolicy.xml").getResponseCode());

		File conf = new File(server.home, "conf");
		conf.mkdirs();
		Files.write(new File(conf, "clientaccesspolicy.xml").toPath(), "<access-policy/>".getBytes());
		RtmpResponseMessage response = server.get("/clientaccesspolicy.xml");
		assertEquals(200, response.getResponseCode());
		assertEquals("text/xml", response.getHeader("Content-Type"));
		assertEquals("<access-policy/>\n", TestServer.body(response));
	}
}
