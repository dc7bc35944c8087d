package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import static com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.TestServer.body;
import static com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.TestServer.box;
import static com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.TestServer.fragmentPath;
import static com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.TestServer.times;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.dvr.DvrChunkCreator;
import com.lanteza.wms.dvr.DvrStore;
import com.lanteza.wms.httpstreamer.smoothstreaming.dvr.DvrPlayerAdapterSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriter;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriterContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriterMedia;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.server.RtmpSessionInfo;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.Test;

public class DvrTest
{
	private TestServer server;

	/**
	 * Records 2 s chunks from to to of myStream's video and audio in the default DVR store.
	 */
	private void record(int from, int to) throws Exception
	{
		if (server == null)
			server = new TestServer();
		DvrStore store = (DvrStore)server.app("live").getStreams().getDvrStore("dvr", true);
		for (int i = from; i < to; i++)
		{
			for (int track = 8; track <= 9; track++)
			{
				SmoothStreamingFragmentWriterMedia media = new SmoothStreamingFragmentWriterMedia();
				media.startTime = i * 20000000L;
				media.duration = 20000000L;
				media.addSample(new byte[]{(byte)i, 1, 2, 3}, 20000000L, true, 0);
				media.readAheadStartTimes = new long[0];
				media.readAheadDurations = new long[0];
				byte[] fragment = SmoothStreamingFragmentWriter.writeFragment(new SmoothStreamingFragmentWriterContext(), media, false);
				Object info = track == 9 ? new MediaCodecInfoVideo(160, 120, TestServer.AVC_CONFIG) : new MediaCodecInfoAudio(10, 22050, 1, new byte[]{0x13, (byte)0x88});
				store.addChunk("myStream", track, i * 2000L, (i + 1) * 2000L, fragment, info, 100000);
			}
		}
	}

	@Test
	public void manifestParkedUntilTheMinimumChunksAreRecorded() throws Exception
	{
		record(0, 2);
		server.get("/live/myStream/Manifest?DVR");
		assertTrue(((RtmpSessionInfo)server.session.getAttribute("wmsSessionInfo")).isPendingRequest());

		record(2, 3);
		String xml = body(server.tick());
		assertEquals(Arrays.asList(0L, 20000000L, 40000000L), times(xml, "video"));
		assertEquals(3, times(xml, "audio").size());
		assertTrue(xml.matches("(?s).*CodecPrivateData=\"000000016742D00B.*Sessions\\(\\d+\\)\\.isma\\?DVR=dvr\".*CodecPrivateData=\"1388\".*"));
	}

	@Test
	public void deltaPlaylistStartsThatManySecondsBeforeTheRecordingTime() throws Exception
	{
		record(0, 3);
		String xml = new String(new DvrPlayerAdapterSmoothStreaming().getDeltaPlaylist("myStream/Manifest", server.app("live"), "dvr", "myStream", -3));
		assertEquals(Arrays.asList(20000000L, 40000000L), times(xml, "video"));
	}

	@Test
	public void fragmentWithReadAheadRewritten() throws Exception
	{
		record(0, 4);
		String xml = body(server.get("/live/myStream/Manifest?DVR"));

		byte[] fragment = server.get(fragmentPath("/live/myStream/", xml, "video", 0)).getBody().toByteArray();
		assertEquals(-1, box(fragment, 0, fragment.length, "uuid", DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES));
		assertEquals(-1, box(fragment, 0, fragment.length, "uuid", DvrChunkCreator.CODEC_INFO_GUID_BYTES));
		int tfrf = box(fragment, 0, fragment.length, "uuid", SmoothStreamingFragmentWriter.READ_AHEAD_GUID_BYTES);
		ByteBuffer readAhead = ByteBuffer.wrap(fragment, tfrf + 28, 33);
		assertEquals(2, readAhead.get());
		assertEquals(20000000L, readAhead.getLong());
		assertEquals(20000000L, readAhead.getLong());
		assertEquals(40000000L, readAhead.getLong());
		int samples = box(fragment, 0, fragment.length, "moof", null) + ByteBuffer.wrap(fragment, box(fragment, 0, fragment.length, "trun", null) + 16, 4).getInt();
		assertArrayEquals(new byte[]{0, 1, 2, 3}, Arrays.copyOfRange(fragment, samples, samples + 4));

		server.get(fragmentPath("/live/myStream/", xml, "video", 60000000));
		assertTrue(((RtmpSessionInfo)server.session.getAttribute("wmsSessionInfo")).isPendingRequest());
	}
}
