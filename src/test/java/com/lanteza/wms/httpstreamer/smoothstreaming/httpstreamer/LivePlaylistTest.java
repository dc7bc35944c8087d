package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import static com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.TestServer.body;
import static com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.TestServer.box;
import static com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.TestServer.fragmentPath;
import static com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.TestServer.streamIndex;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import org.junit.Test;

public class LivePlaylistTest
{
	private TestServer server(String smil) throws Exception
	{
		TestServer server = new TestServer();
		Files.write(new File(server.app("live").getContentPath(), "multi.smil").toPath(), ("<smil><body><switch>" + smil + "</switch></body></smil>").getBytes());
		server.publish("live", "hi", 0, 7000, 1000);
		return server;
	}

	private int mdatSize(TestServer server, String path)
	{
		byte[] fragment = server.get(path).getBody().toByteArray();
		return ByteBuffer.wrap(fragment, box(fragment, 0, fragment.length, "mdat", null), 4).getInt();
	}

	@Test
	public void manifestParkedUntilEveryEntryIsReadyThenOneQualityLevelAnEntry() throws Exception
	{
		TestServer server = server("<video src=\"hi\" system-bitrate=\"800000\"/><video src=\"lo\" system-bitrate=\"300000\"/><audio src=\"lo\" system-bitrate=\"64000\"/>");
		server.publish("live", "lo", 0, 2500, 300);
		server.get("/live/smil:multi.smil/Manifest");
		assertEquals(0, server.tick().getBody().size());

		server.publish("live", "lo", 2500, 7000, 300);
		String video = streamIndex(body(server.tick()), "video");
		assertTrue(video.contains("<QualityLevel Index=\"0\" Bitrate=\"80000\""));
		assertTrue(video.contains("<QualityLevel Index=\"1\" Bitrate=\"24000\""));

		server.app("live").getProperties().put("smoothStreamingUseSMILBitrates", "true");
		String xml = body(server.get("/live/smil:multi.smil/Manifest"));
		assertTrue(streamIndex(xml, "video").contains("Index=\"1\" Bitrate=\"300000\""));
		assertTrue(streamIndex(xml, "audio").contains("Bitrate=\"64000\""));

		assertEquals(404, server.get("/live/smil:none.smil/Manifest").getResponseCode());
	}

	@Test
	public void equalMeasuredBitratesKeepTheSMILBitrates() throws Exception
	{
		TestServer server = server("<video src=\"hi\" system-bitrate=\"800000\"/><video src=\"hi\" system-bitrate=\"300000\"/>");
		String video = streamIndex(body(server.get("/live/multi.smil/Manifest")), "video");
		assertTrue(video.contains("Index=\"0\" Bitrate=\"800000\""));
		assertTrue(video.contains("Index=\"1\" Bitrate=\"300000\""));
	}

	@Test
	public void fragmentsOfEachBitrate() throws Exception
	{
		TestServer server = server("<video src=\"hi\" system-bitrate=\"800000\"/><video src=\"lo\" system-bitrate=\"300000\"/>");
		server.publish("live", "lo", 23, 7023, 300);
		server.app("live").getProperties().put("smoothStreamingUseSMILBitrates", "true");
		String xml = body(server.get("/live/smil:multi.smil/Manifest"));

		String hi = fragmentPath("/live/smil:multi.smil/", xml, "video", 20000000);
		assertEquals(8 + 20 * 1000, mdatSize(server, hi));
		assertEquals(8 + 20 * 300, mdatSize(server, hi.replace("(800000)", "(300000)")));
		assertEquals(8 + 20 * 1000, mdatSize(server, hi.replace("(800000)", "(1234)")));
		String audio = fragmentPath("/live/smil:multi.smil/", xml, "audio", 20240000);
		assertTrue(server.get(audio.replaceFirst("\\(\\d+\\)", "(300000)")).getBody().size() > 0);
	}
}
