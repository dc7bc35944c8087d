package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import static com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.TestServer.body;
import static com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.TestServer.box;
import static com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.TestServer.fragmentPath;
import static com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.TestServer.times;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriter;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpSessionInfo;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.mina.common.IoSession;
import org.junit.Test;

public class LiveStreamTest
{
	private boolean isPending(TestServer server)
	{
		return ((RtmpSessionInfo)server.session.getAttribute("wmsSessionInfo")).isPendingRequest();
	}

	@Test
	public void manifestParkedUntilMinimumDurationThenAnsweredByTick() throws Exception
	{
		TestServer server = new TestServer();
		server.publish("live", "myStream", 0, 2500, 100);
		server.get("/live/myStream/Manifest?a=1&b=2");
		assertTrue(isPending(server));

		server.publish("live", "myStream", 2500, 7000, 100);
		String xml = body(server.tick());
		assertFalse(isPending(server));
		assertEquals(Arrays.asList(0L, 20000000L, 40000000L), times(xml, "video"));
		assertEquals(3, times(xml, "audio").size());
		assertTrue(xml.matches("(?s).*Sessions\\(\\d+\\)\\.ismv\\?a=1&amp;b=2\".*"));
		assertTrue(xml.contains("Bitrate=\"" + 100 * 8 * 10 + "\" FourCC=\"H264\" MaxWidth=\"160\" MaxHeight=\"120\""));

		assertEquals(404, server.get("/live/other/Manifest").getResponseCode());
	}

	@Test
	public void fragmentsOfTheManifest() throws Exception
	{
		TestServer server = new TestServer();
		server.publish("live", "myStream", 0, 7000, 100);
		String xml = body(server.get("/live/myStream/Manifest"));

		List<Long> video = times(xml, "video");
		byte[] fragment = server.get(fragmentPath("/live/myStream/", xml, "video", video.get(0))).getBody().toByteArray();
		int tfxd = box(fragment, 0, fragment.length, "uuid", SmoothStreamingFragmentWriter.TIME_GUID_BYTES);
		assertEquals(0L, ByteBuffer.wrap(fragment, tfxd + 28, 8).getLong());
		int tfrf = box(fragment, 0, fragment.length, "uuid", SmoothStreamingFragmentWriter.READ_AHEAD_GUID_BYTES);
		assertEquals(2, fragment[tfrf + 28]);
		assertEquals((long)video.get(1), ByteBuffer.wrap(fragment, tfrf + 29, 8).getLong());
		int mdat = box(fragment, 0, fragment.length, "mdat", null);
		assertEquals(8 + 20 * 100, ByteBuffer.wrap(fragment, mdat, 4).getInt());

		long audioTime = times(xml, "audio").get(1);
		String audioPath = fragmentPath("/live/myStream/", xml, "audio", audioTime);
		fragment = server.get(audioPath).getBody().toByteArray();
		tfxd = box(fragment, 0, fragment.length, "uuid", SmoothStreamingFragmentWriter.TIME_GUID_BYTES);
		assertEquals(audioTime, ByteBuffer.wrap(fragment, tfxd + 28, 8).getLong());
		assertTrue(box(fragment, 0, fragment.length, "mdat", null) > 0);

		fragment = server.get(audioPath.replace("Fragments(", "FragmentInfo(")).getBody().toByteArray();
		assertEquals(fragment.length, ByteBuffer.wrap(fragment, 0, 4).getInt());
		assertEquals(-1, box(fragment, 0, fragment.length, "mdat", null));
	}

	@Test
	public void missingFragmentParkedUntilMadeOrTimedOut() throws Exception
	{
		TestServer server = new TestServer("requestTimeout", "300");
		server.publish("live", "myStream", 0, 7000, 100);
		String xml = body(server.get("/live/myStream/Manifest"));

		server.get(fragmentPath("/live/myStream/", xml, "video", 60000000));
		assertTrue(isPending(server));
		server.publish("live", "myStream", 7000, 9000, 100);
		assertTrue(server.tick().getBody().size() > 0);

		server.get(fragmentPath("/live/myStream/", xml, "video", 80000000));
		assertEquals(200, server.tick().getResponseCode());
		Thread.sleep(400);
		assertEquals(404, server.tick().getResponseCode());
		assertFalse(isPending(server));
	}

	@Test
	public void sessionRefusedOnAnotherStreamOrWhenRejected() throws Exception
	{
		TestServer server = new TestServer();
		server.publish("live", "myStream", 0, 7000, 100);
		server.publish("live", "other", 0, 7000, 100);
		String xml = body(server.get("/live/myStream/Manifest"));

		assertEquals(403, server.get(fragmentPath("/live/other/", xml, "video", 0)).getResponseCode());

		Matcher sessionId = Pattern.compile("Sessions\\((\\d+)\\)").matcher(xml);
		sessionId.find();
		server.vhost.getHTTPStreamerContext().getSessions().getSession(sessionId.group(1)).setAcceptSession(false);
		assertEquals(403, server.get(fragmentPath("/live/myStream/", xml, "video", 0)).getResponseCode());
	}

	@Test
	public void edgeAsksOriginAndParksUntilStreamArrives() throws Exception
	{
		TestServer server = new TestServer();
		server.get("/edge/myStream/Manifest");
		assertTrue(isPending(server));
		assertTrue(server.app("edge").getStreams().isRepeating("myStream"));

		server.publish("edge", "myStream", 0, 7000, 100);
		assertEquals(3, times(body(server.tick()), "video").size());
	}

	@Test
	public void tickClosesIdleConnections() throws Exception
	{
		TestServer server = new TestServer("tcpTimeToLive", "100", "tcpKeepAliveTimeout", "400");
		IoSession keepAlive = server.connect();
		server.service(keepAlive, new RtmpRequestMessage(1, server.vhost, "/clientaccesspolicy.xml"));
		server.get("/clientaccesspolicy.xml", "Connection", "close");
		Thread.sleep(200);
		server.tick();
		server.service(keepAlive, new RtmpRequestMessage(0x03, server.vhost, null));
		assertTrue(server.session.isClosing());
		assertFalse(keepAlive.isClosing());

		Thread.sleep(300);
		server.service(keepAlive, new RtmpRequestMessage(0x03, server.vhost, null));
		assertTrue(keepAlive.isClosing());
	}
}
