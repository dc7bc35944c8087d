/*
 * Receives FLV-style packets through handlePacket, gathers samples per track and closes them into
 * fragments at cut times. A video cut is queued in videoCuts, and audio cuts at the first audio
 * packet at or after it. Times are held in ms and multiplied by 10000 wherever they leave the
 * class. Manifest parts and fragment bytes are built on demand from the kept fragments; every
 * method that touches the tracks is synchronized, and the inner Track methods rely on that lock.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.mp4parser.muxer.tracks.CleanInputStream;
import org.mp4parser.muxer.tracks.h264.parsing.model.SeqParameterSet;

/**
 * Cuts a live stream's H.264 and AAC packets into Smooth Streaming fragments and gives the
 * manifest of the newest of them. A video fragment starts at a key frame at least
 * FRAGMENT_DURATION after the previous start; audio is cut at the same times, or by duration
 * when the stream has no video.
 */
public class LiveStreamPacketizerSmoothStreaming implements ILiveStreamPacketizer
{
	/**
	 * The least time, in ms, between the starts of two fragments.
	 */
	public static final int FRAGMENT_DURATION = 2000;

	/**
	 * How many of the newest complete fragments of each track are kept.
	 */
	public static final int MAX_FRAGMENTS = 30;

	/**
	 * How many following fragments a fragment's read-ahead box lists.
	 */
	public static final int LOOKAHEAD_FRAGMENT_COUNT = 2;

	/**
	 * The client fills {bitrate} and {start time} from a QualityLevel's Bitrate and each c entry's
	 * t; SmoothStreamerFragmentId.parseURL reads the resulting paths back, whatever the extension.
	 */
	public static final String URL_VIDEO = "QualityLevels({bitrate})/Fragments(video={start time})/Sessions({sessionid}).ismv{query}";
	public static final String URL_AUDIO = "QualityLevels({bitrate})/Fragments(audio={start time})/Sessions({sessionid}).isma{query}";

	// 100 ns units a ms
	private static final long TIMESCALE_MS = 10000;

	class Sample
	{
		byte[] data;
		long timecode;
		long compositionOffset;
		boolean sync;
	}

	class Fragment
	{
		List<Sample> samples;
		long startTimecode;
		long duration;
		/**
		 * Counts up from 1 per track and keeps counting when old fragments are dropped, so a
		 * fragment's mfhd number never changes.
		 */
		int sequenceNumber;
		long size = 0;
	}

	class Track
	{
		int trackId;
		/**
		 * The fragment still being filled; it is not in fragments, so it is in no manifest and
		 * cannot be served until cut.
		 */
		List<Sample> samples = new ArrayList<Sample>();
		List<Fragment> fragments = new ArrayList<Fragment>();
		int sequenceNumber = 0;

		Track(int trackId)
		{
			this.trackId = trackId;
		}

		/**
		 * Closes the fragment being made at timecode, when it holds samples.
		 */
		void cut(long timecode)
		{
			if (samples.isEmpty())
				return;
			Fragment fragment = new Fragment();
			fragment.samples = samples;
			fragment.startTimecode = samples.get(0).timecode;
			// The duration runs to the cut time, which is the first sample of the next fragment,
			// so consecutive fragments leave no gap.
			fragment.duration = timecode - fragment.startTimecode;
			fragment.sequenceNumber = ++sequenceNumber;
			for (Sample sample : samples)
				fragment.size += sample.data.length;
			samples = new ArrayList<Sample>();
			fragments.add(fragment);
			// Only the newest 30 are kept, at least 60 s at the 2 s minimum; requests for older
			// start times then return null.
			if (fragments.size() > MAX_FRAGMENTS)
				fragments.remove(0);
		}

		long getDuration()
		{
			long duration = 0;
			for (Fragment fragment : fragments)
				duration += fragment.duration;
			return duration;
		}

		int getBitrate()
		{
			long size = 0;
			for (Fragment fragment : fragments)
				size += fragment.size;
			long duration = getDuration();
			// Durations are ms, hence * 1000: 15,000,000 bytes over 60,000 ms give 15,000,000 * 8
			// * 1000 / 60,000 = 2,000,000 bits a second.
			return duration > 0 ? (int)(size * 8 * 1000 / duration) : 0;
		}

		String getXMLSamples()
		{
			StringBuffer sb = new StringBuffer();
			for (Fragment fragment : fragments)
				sb.append("<c t=\"" + fragment.startTimecode * TIMESCALE_MS + "\" d=\"" + fragment.duration * TIMESCALE_MS + "\"/>\n");
			return sb.toString();
		}

		/**
		 * The fragment that starts within tolerance (100 ns units) of startTime, or null.
		 */
		RTPPacketFragmentList getPacket(long startTime, boolean isInfo, long tolerance)
		{
			for (int i = 0; i < fragments.size(); i++)
			{
				Fragment fragment = fragments.get(i);
				// With tolerance 0 only an exact start matches; the first fragment in range wins.
				if (Math.abs(fragment.startTimecode * TIMESCALE_MS - startTime) > tolerance)
					continue;

				SmoothStreamingFragmentWriterContext context = new SmoothStreamingFragmentWriterContext();
				context.sequenceNumber = fragment.sequenceNumber;
				SmoothStreamingFragmentWriterMedia media = new SmoothStreamingFragmentWriterMedia();
				media.trackId = trackId;
				media.startTime = fragment.startTimecode * TIMESCALE_MS;
				media.duration = fragment.duration * TIMESCALE_MS;
				for (int j = 0; j < fragment.samples.size(); j++)
				{
					Sample sample = fragment.samples.get(j);
					// A sample lasts until the next one's timecode and the last one until the
					// fragment's end, so the durations sum to the fragment's duration.
					long next = j + 1 < fragment.samples.size() ? fragment.samples.get(j + 1).timecode : fragment.startTimecode + fragment.duration;
					media.addSample(sample.data, (next - sample.timecode) * TIMESCALE_MS, sample.sync, sample.compositionOffset * TIMESCALE_MS);
				}
				// The newest fragment gets empty arrays rather than null, so its tfrf box is still
				// written with no entries.
				int count = Math.min(LOOKAHEAD_FRAGMENT_COUNT, fragments.size() - i - 1);
				media.readAheadStartTimes = new long[count];
				media.readAheadDurations = new long[count];
				for (int j = 0; j < count; j++)
				{
					media.readAheadStartTimes[j] = fragments.get(i + 1 + j).startTimecode * TIMESCALE_MS;
					media.readAheadDurations[j] = fragments.get(i + 1 + j).duration * TIMESCALE_MS;
				}

				RTPPacketFragmentList fragmentList = new RTPPacketFragmentList();
				fragmentList.addPacketFragment(new RTPPacketFragment(SmoothStreamingFragmentWriter.writeFragment(context, media, isInfo)));
				return fragmentList;
			}
			return null;
		}
	}

	private Track video = new Track(1);
	private Track audio = new Track(2);
	/**
	 * Null until a video sequence header arrives; once set, video becomes the main track and audio
	 * switches from duration cuts to video-aligned cuts.
	 */
	private byte[] videoConfig = null;
	/**
	 * The whole attribute text with its leading space, empty until a configuration is split, so
	 * the QualityLevel then has no CodecPrivateData.
	 */
	private String videoCodecPrivateData = "";
	private int width = 0;
	private int height = 0;
	private byte[] audioConfig = null;
	private String xmlQualityLevelAudio = null;
	// video fragment starts (ms) that the audio has not reached yet
	private List<Long> videoCuts = new ArrayList<Long>();

	/**
	 * Takes an FLV-style packet: video (9) H.264, whose sequence header carries the AVC decoder
	 * configuration record, else length-prefixed NAL units after the key frame flag and the
	 * composition time offset; audio (8) AAC, the AudioSpecificConfig then raw frames.
	 */
	public synchronized void handlePacket(int type, long timecode, byte[] body)
	{
		// Low nibble 7 is the AVC codec id; other codecs and bodies without the 5-byte header are
		// ignored.
		if (type == 9 && body.length > 5 && (body[0] & 0x0f) == 7)
		{
			byte[] data = Arrays.copyOfRange(body, 5, body.length);
			if (body[1] == 0)
			{
				setVideoConfig(data);
				return;
			}
			boolean sync = (body[0] & 0xf0) == 0x10;
			// Only NAL-unit packets (type 1) are kept, and frames before the first key frame are
			// dropped, so the first fragment starts at a key frame.
			if (body[1] != 1 || (!sync && video.samples.isEmpty()))
				return;
			// Measured from the fragment's first sample, which is the previous cut: a key frame
			// 1900 ms in does not cut, the next one at or past 2000 ms does.
			if (sync && !video.samples.isEmpty() && timecode - video.samples.get(0).timecode >= FRAGMENT_DURATION)
			{
				video.cut(timecode);
				// Cuts made before the AAC configuration arrives are never queued for audio.
				if (audioConfig != null)
					videoCuts.add(timecode);
			}
			// the composition time offset is a signed 24-bit number of ms
			addSample(video, data, timecode, ((body[2] << 16) | ((body[3] & 0xff) << 8) | (body[4] & 0xff)), sync);
		}
		else if (type == 8 && body.length > 2 && (body[0] & 0xf0) == 0xa0)
		{
			// High nibble 0xa is AAC; data skips the format byte and the packet-type byte.
			byte[] data = Arrays.copyOfRange(body, 2, body.length);
			if (body[1] == 0)
			{
				audioConfig = data;
				xmlQualityLevelAudio = LiveStreamPacketizerSmoothStreamerUtils.getXMLQualityLevelAudio("{audiobitrate}", data);
				return;
			}
			boolean cut = false;
			// Every queued cut this packet has reached is consumed, so several passing at once
			// make one audio cut, which starts at this packet, at or just after the video start.
			while (!videoCuts.isEmpty() && timecode >= videoCuts.get(0))
			{
				videoCuts.remove(0);
				cut = true;
			}
			// Audio-only streams cut by the same 2000 ms rule, on any packet.
			if (cut || (videoConfig == null && !audio.samples.isEmpty() && timecode - audio.samples.get(0).timecode >= FRAGMENT_DURATION))
				audio.cut(timecode);
			addSample(audio, data, timecode, 0, true);
		}
	}

	private void addSample(Track track, byte[] data, long timecode, long compositionOffset, boolean sync)
	{
		Sample sample = new Sample();
		sample.data = data;
		sample.timecode = timecode;
		sample.compositionOffset = compositionOffset;
		sample.sync = sync;
		track.samples.add(sample);
	}

	private void setVideoConfig(byte[] config)
	{
		videoConfig = config;
		// The configuration stays set even when it cannot be split, so the stream still counts as
		// video.
		H264CodecConfigParts parts = H264Utils.breakApartAVCC(config, 0, config.length);
		if (parts == null)
			return;
		videoCodecPrivateData = " CodecPrivateData=\"" + BufferUtils.encodeHexString(H264Utils.configPartsToSmoothPrivateData(parts)) + "\"";
		try
		{
			SeqParameterSet sps = SeqParameterSet.read(new CleanInputStream(new ByteArrayInputStream(parts.sps, 1, parts.sps.length - 1)));
			int frameHeightFactor = sps.frame_mbs_only_flag ? 1 : 2;
			width = (sps.pic_width_in_mbs_minus1 + 1) * 16;
			// 16-pixel macroblocks, doubled in height for field coding, less cropping in steps of
			// 2: 120 by 68 macroblocks with 4 cropped at the bottom give 1920 by 1088 - 8 = 1080.
			height = frameHeightFactor * (sps.pic_height_in_map_units_minus1 + 1) * 16;
			if (sps.frame_cropping_flag)
			{
				width -= 2 * (sps.frame_crop_left_offset + sps.frame_crop_right_offset);
				height -= 2 * frameHeightFactor * (sps.frame_crop_top_offset + sps.frame_crop_bottom_offset);
			}
		}
		catch (Exception e)
		{
			// A failed read leaves width and height as they were.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn("LiveStreamPacketizerSmoothStreaming.setVideoConfig: " + e.toString());
		}
	}

	private Track getMainTrack()
	{
		return videoConfig != null ? video : audio;
	}

	/**
	 * Whether the complete fragments of the stream last at least duration ms.
	 */
	public synchronized boolean testPlaylistDuration(int duration)
	{
		// In ms: with 2 s fragments, a 20000 ms minimum needs about ten complete fragments.
		return getMainTrack().getDuration() >= duration;
	}

	public synchronized int getVideoBitrate()
	{
		return video.getBitrate();
	}

	public synchronized int getAudioBitrate()
	{
		return audio.getBitrate();
	}

	public synchronized boolean isXMLIsVideo()
	{
		return videoConfig != null && !video.fragments.isEmpty();
	}

	public synchronized boolean isXMLIsAudio()
	{
		return audioConfig != null && !audio.fragments.isEmpty();
	}

	/**
	 * This packetizer makes no data track.
	 */
	public boolean isXMLIsData()
	{
		return false;
	}

	/**
	 * This packetizer encrypts nothing.
	 */
	public boolean isXMLIsProtection()
	{
		return false;
	}

	public String getXMLData()
	{
		return "";
	}

	public String getXMLProtection()
	{
		return "";
	}

	public synchronized String getXMLSmoothStreamingMedia()
	{
		// Duration is 0 for live; DVRWindowLength is the kept span in 100 ns units, so 30
		// fragments of 2000 ms give 600,000,000.
		return "<SmoothStreamingMedia MajorVersion=\"2\" MinorVersion=\"0\" Duration=\"0\" TimeScale=\"10000000\" IsLive=\"TRUE\" LookAheadFragmentCount=\"" + LOOKAHEAD_FRAGMENT_COUNT + "\" DVRWindowLength=\"" + getMainTrack().getDuration() * TIMESCALE_MS + "\">\n";
	}

	public synchronized String getXMLStreamIndexVideo()
	{
		return "<StreamIndex Type=\"video\" Chunks=\"" + video.fragments.size() + "\" MaxWidth=\"" + width + "\" MaxHeight=\"" + height + "\" DisplayWidth=\"" + width + "\" DisplayHeight=\"" + height + "\" TimeScale=\"10000000\" Url=\"" + URL_VIDEO + "\">\n";
	}

	public synchronized String getXMLQualityLevelVideo()
	{
		return "<QualityLevel Index=\"0\" Bitrate=\"{videobitrate}\" FourCC=\"H264\" MaxWidth=\"" + width + "\" MaxHeight=\"" + height + "\"" + videoCodecPrivateData + "/>\n";
	}

	public synchronized String getXMLSamplesVideo()
	{
		return video.getXMLSamples();
	}

	public synchronized String getXMLStreamIndexAudio()
	{
		return "<StreamIndex Type=\"audio\" Chunks=\"" + audio.fragments.size() + "\" TimeScale=\"10000000\" Url=\"" + URL_AUDIO + "\">\n";
	}

	public synchronized String getXMLQualityLevelAudio()
	{
		return xmlQualityLevelAudio;
	}

	public synchronized String getXMLSamplesAudio()
	{
		return audio.getXMLSamples();
	}

	/**
	 * The whole manifest of this stream, with {videobitrate} and {audiobitrate} left for the
	 * adapter to fill.
	 */
	public synchronized String getXMLISMC()
	{
		StringBuffer sb = new StringBuffer("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
		sb.append(getXMLSmoothStreamingMedia());
		if (isXMLIsAudio())
			sb.append(getXMLStreamIndexAudio() + getXMLQualityLevelAudio() + getXMLSamplesAudio() + "</StreamIndex>\n");
		if (isXMLIsVideo())
			sb.append(getXMLStreamIndexVideo() + getXMLQualityLevelVideo() + getXMLSamplesVideo() + "</StreamIndex>\n");
		sb.append("</SmoothStreamingMedia>\n");
		return sb.toString();
	}

	/**
	 * The video fragment that starts within tolerance ms of startTime (100 ns units); null while
	 * it is not there.
	 */
	public synchronized RTPPacketFragmentList getVideoPacket(long startTime, boolean isInfo, int tolerance)
	{
		return video.getPacket(startTime, isInfo, tolerance * TIMESCALE_MS);
	}

	public synchronized RTPPacketFragmentList getAudioPacket(long startTime, boolean isInfo)
	{
		return audio.getPacket(startTime, isInfo, 0);
	}
}
