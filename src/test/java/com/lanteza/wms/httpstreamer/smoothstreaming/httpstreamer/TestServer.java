package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.smoothstreaming.dvr.DvrPlayerAdapterSmoothStreaming;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.VHost;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.transport.vmpipe.VmPipeAcceptor;
import org.apache.mina.transport.vmpipe.VmPipeAddress;
import org.apache.mina.transport.vmpipe.VmPipeConnector;
import org.objenesis.ObjenesisStd;

/**
 * A vhost with a live, a VOD and an edge application, and the adapter as the server wires it. The
 * adapter is made behind its licence check: Objenesis makes it without running its constructor,
 * then this sets what the constructor's field initializers set.
 */
public class TestServer
{
	public static final byte[] AVC_CONFIG = hex("0142d00bffe10017" + "6742d00bd902847e5c0440000003004000000503c48992" + "010004" + "68cb8cb2");
	private static final AtomicInteger PORT = new AtomicInteger(1);

	public final File home;
	public final VHost vhost;
	public final HTTPStreamerAdapterSmoothStreamer adapter;
	public final IoSession session;

	public TestServer(String... properties) throws Exception
	{
		home = Files.createTempDirectory("vhost").toFile();
		vhost = new VHost("_defaultVHost_", home.getPath());
		for (String[] app : new String[][]{{"live", "live"}, {"vod", "default"}, {"edge", "liverepeater-edge"}})
		{
			File content = new File(home, app[0]);
			content.mkdirs();
			ApplicationInstance appInstance = new ApplicationInstance(app[0], "_definst_", app[1], content.getPath());
			appInstance.getProperties().put("liveStreamPacketizers", "smoothstreamingpacketizer");
			appInstance.getProperties().put("smoothStreamingMinPlaylistStartDuration", "4000");
			vhost.addApplicationInstance(appInstance);
		}
		WMSProperties adapterProperties = new WMSProperties();
		for (int i = 0; i < properties.length; i += 2)
			adapterProperties.put(properties[i], properties[i + 1]);

		adapter = new ObjenesisStd().newInstance(HTTPStreamerAdapterSmoothStreamer.class);
		adapter.clientAccessPolicyPath = "${com.lanteza.wms.context.VHostConfigHome}/conf/clientaccesspolicy.xml";
		adapter.lastClientAccessPolicyRead = -1L;
		adapter.requestTimeout = 12000;
		adapter.tcpTimeToLive = 500;
		adapter.tcpKeepAliveTimeout = 5000;
		Field dvrPlayerAdapter = HTTPStreamerAdapterSmoothStreamer.class.getDeclaredField("dvrPlayerAdapter");
		dvrPlayerAdapter.setAccessible(true);
		dvrPlayerAdapter.set(adapter, new DvrPlayerAdapterSmoothStreaming());

		adapter.setVHost(vhost);
		adapter.setAdapterName("smoothstreaming");
		adapter.setProperties(adapterProperties);
		adapter.setLiveStreamPacketizer("smoothstreamingpacketizer");
		adapter.setLiveStreamRepeater("smoothstreamingrepeater");
		adapter.setRequestFilters("*Manifest|*.ismv|*.isma|*clientaccesspolicy.xml");
		adapter.setHTTPStreamerApplicationContextClass(HTTPStreamerApplicationContextSmoothStreamer.class);
		adapter.init();
		session = connect();
	}

	public IoSession connect() throws Exception
	{
		VmPipeAddress address = new VmPipeAddress(PORT.getAndIncrement());
		new VmPipeAcceptor().bind(address, new IoHandlerAdapter());
		ConnectFuture future = new VmPipeConnector().connect(address, new IoHandlerAdapter());
		future.join();
		future.getSession().setAttribute("wmsSessionInfo", new RtmpSessionInfo());
		return future.getSession();
	}

	public ApplicationInstance app(String name)
	{
		return (ApplicationInstance)vhost.getApplicationInstance(name, "_definst_");
	}

	public RtmpResponseMessage get(String path, String... headers)
	{
		RtmpRequestMessage request = new RtmpRequestMessage(1, vhost, path);
		for (int i = 0; i < headers.length; i += 2)
			request.setHeader(headers[i], headers[i + 1]);
		return service(session, request);
	}

	public RtmpResponseMessage tick()
	{
		return service(session, new RtmpRequestMessage(0x03, vhost, null));
	}

	public RtmpResponseMessage service(IoSession session, RtmpRequestMessage request)
	{
		RtmpResponseMessage response = new RtmpResponseMessage();
		adapter.service(session, request, response);
		return response;
	}

	public static String body(RtmpResponseMessage response)
	{
		return new String(response.getBody().toByteArray(), StandardCharsets.UTF_8);
	}

	/**
	 * Publishes H.264 at 10 frames/s, the first of each second a key frame, and AAC at 22050 Hz mono from
	 * from to to (ms), each video frame frameSize bytes.
	 */
	public void publish(String app, String streamName, long from, long to, int frameSize)
	{
		MediaStreamBase stream = app(app).getStreams().getStream(streamName);
		if (stream == null)
		{
			stream = app(app).getStreams().publish(streamName);
			stream.handlePacket(9, from, concat(new byte[]{0x17, 0, 0, 0, 0}, AVC_CONFIG));
			stream.handlePacket(8, from, new byte[]{(byte)0xaf, 0, 0x13, (byte)0x88});
		}
		for (long t = from, audio = from; t < to; t += 100)
		{
			for (; audio <= t; audio += 46)
				stream.handlePacket(8, audio, new byte[]{(byte)0xaf, 1, 0x21, 0x10, (byte)audio});
			boolean key = t % 1000 < 100;
			byte[] frame = new byte[frameSize];
			ByteBuffer.wrap(frame).putInt(frameSize - 4).put((byte)(key ? 0x65 : 0x41)).putLong(t);
			stream.handlePacket(9, t, concat(new byte[]{(byte)(key ? 0x17 : 0x27), 1, 0, 0, 0}, frame));
		}
	}

	/**
	 * The t values of a manifest's StreamIndex of that type.
	 */
	public static List<Long> times(String xml, String type)
	{
		List<Long> times = new ArrayList<Long>();
		Matcher c = Pattern.compile("<c t=\"(\\d+)\"").matcher(streamIndex(xml, type));
		while (c.find())
			times.add(Long.parseLong(c.group(1)));
		return times;
	}

	/**
	 * The fragment path for start time t, from the StreamIndex's Url and its first Bitrate.
	 */
	public static String fragmentPath(String base, String xml, String type, long t)
	{
		String streamIndex = streamIndex(xml, type);
		return base + attribute(streamIndex, "Url").replace("{bitrate}", attribute(streamIndex, "Bitrate")).replace("{start time}", t + "");
	}

	public static String streamIndex(String xml, String type)
	{
		int start = xml.indexOf("<StreamIndex Type=\"" + type + "\"");
		return start < 0 ? "" : xml.substring(start, xml.indexOf("</StreamIndex>", start));
	}

	public static String attribute(String xml, String name)
	{
		Matcher matcher = Pattern.compile(" " + name + "=\"([^\"]*)\"").matcher(xml);
		return matcher.find() ? matcher.group(1) : null;
	}

	/**
	 * The offset of the first box of that type (and uuid id), looking into moof and traf; -1 when
	 * there is none.
	 */
	public static int box(byte[] buf, int from, int to, String type, byte[] uuid)
	{
		for (int pos = from; pos + 8 <= to; pos += ByteBuffer.wrap(buf, pos, 4).getInt())
		{
			String boxType = new String(buf, pos + 4, 4, StandardCharsets.ISO_8859_1);
			if (boxType.equals(type) && (uuid == null || Arrays.equals(Arrays.copyOfRange(buf, pos + 8, pos + 24), uuid)))
				return pos;
			if (boxType.equals("moof") || boxType.equals("traf"))
			{
				int inner = box(buf, pos + 8, pos + ByteBuffer.wrap(buf, pos, 4).getInt(), type, uuid);
				if (inner >= 0)
					return inner;
			}
		}
		return -1;
	}

	public static byte[] concat(byte[] a, byte[] b)
	{
		byte[] ret = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, ret, a.length, b.length);
		return ret;
	}

	public static byte[] hex(String hex)
	{
		byte[] ret = new byte[hex.length() / 2];
		for (int i = 0; i < ret.length; i++)
			ret[i] = (byte)Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		return ret;
	}
}
