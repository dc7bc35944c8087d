/*
 * Runs an MP4 through the vod application from start to finish. The sample is copied into the
 * application's content folder and its manifest is checked. The second fragment of each track must
 * hold bytes found in the file, and a missing time or file must give 404.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import static com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.TestServer.body;
import static com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.TestServer.box;
import static com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.TestServer.fragmentPath;
import static com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.TestServer.times;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;

public class VodTest
{
	@Test
	public void manifestAndFragmentsOfAnMP4File() throws Exception
	{
		TestServer server = new TestServer();
		byte[] file = Files.readAllBytes(Paths.get(getClass().getResource("/sample.mp4").toURI()));
		Files.write(new File(server.app("vod").getContentPath(), "sample.mp4").toPath(), file);

		String xml = body(server.get("/vod/mp4:sample.mp4/Manifest"));
		assertTrue(xml.contains("Duration=\"60464399\""));
		assertEquals(Arrays.asList(0L, 20000000L, 40000000L), times(xml, "video"));
		// (?s) lets .* cross line breaks, so these attributes need only appear in this order.
		assertTrue(xml.matches("(?s).*MaxWidth=\"160\" MaxHeight=\"120\" CodecPrivateData=\"000000016742D00B.*Sessions\\(\\d+\\)\\.isma\".*SamplingRate=\"22050\" Channels=\"1\".*"));

		for (String type : new String[]{"video", "audio"})
		{
			byte[] fragment = server.get(fragmentPath("/vod/mp4:sample.mp4/", xml, type, times(xml, type).get(1))).getBody().toByteArray();
			int mdat = box(fragment, 0, fragment.length, "mdat", null);
			// Skipping the 8-byte mdat header (size, then type) leaves the first 32 sample bytes.
			byte[] samples = Arrays.copyOfRange(fragment, mdat + 8, mdat + 40);
			// ISO-8859-1 maps each byte to one char, so contains works as a byte-sequence search.
			assertTrue(new String(file, StandardCharsets.ISO_8859_1).contains(new String(samples, StandardCharsets.ISO_8859_1)));
		}

		// 60000000 is below the duration but is not one of the listed start times, so no fragment
		// starts there.
		assertEquals(404, server.get(fragmentPath("/vod/mp4:sample.mp4/", xml, "video", 60000000)).getResponseCode());
		assertEquals(404, server.get("/vod/mp4:none.mp4/Manifest").getResponseCode());
	}
}
