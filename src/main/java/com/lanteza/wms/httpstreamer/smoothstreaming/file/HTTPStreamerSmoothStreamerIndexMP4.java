/*
 * Reads an MP4 file once with mp4parser and keeps its first H.264 and first AAC track. For each it
 * computes sample times in 100 ns units and the samples at which fragments begin. The constructor
 * cuts video first, then aligns audio cuts to the video fragment starts, and builds the manifest
 * string from those lists, so the manifest never changes afterwards. getFragment finds a fragment
 * by its exact start time and hands its samples, durations, sync flags and composition offsets to
 * SmoothStreamingFragmentWriter.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriter;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriterContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriterMedia;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.mp4parser.boxes.iso14496.part12.CompositionTimeToSample;
import org.mp4parser.boxes.iso14496.part14.ESDescriptorBox;
import org.mp4parser.boxes.iso14496.part15.AvcConfigurationBox;
import org.mp4parser.boxes.sampleentry.VisualSampleEntry;
import org.mp4parser.muxer.Movie;
import org.mp4parser.muxer.Track;
import org.mp4parser.muxer.container.mp4.MovieCreator;

/**
 * An MP4 file with H.264 video and AAC audio, cut into fragments that start at video sync
 * samples at least FRAGMENT_DURATION apart; audio is cut at the same times, or by duration when
 * there is no video.
 */
public class HTTPStreamerSmoothStreamerIndexMP4 implements IHTTPStreamerSmoothStreamerIndex
{
	private static final long TIMESCALE = 10000000;

	/**
	 * Built in its constructor except starts, which the cutting loops fill; starts must be
	 * complete before getXMLSamples or getFragment runs.
	 */
	class TrackIndex
	{
		Track track;
		/**
		 * 1 for video and 2 for audio, written as the tfhd track id of every fragment.
		 */
		int trackId;
		// each sample's decode time, and the track's duration last, in 100 ns units
		long[] times;
		// the first sample of each fragment
		List<Integer> starts = new ArrayList<Integer>();
		/**
		 * One offset per sample in 100 ns units, zero for samples the composition table does not
		 * reach.
		 */
		long[] compositionOffsets;
		int bitrate;

		TrackIndex(Track track, int trackId)
		{
			this.track = track;
			this.trackId = trackId;
			long timescale = track.getTrackMetaData().getTimescale();
			long[] durations = track.getSampleDurations();
			times = new long[durations.length + 1];
			// Each time is converted from the running total in the track's timescale rather than
			// by adding converted durations, so rounding never accumulates: at timescale 90000
			// with durations of 3000, times are 0, 333333, 666666, 1000000.
			long time = 0;
			for (int i = 0; i < durations.length; i++)
			{
				times[i] = time * TIMESCALE / timescale;
				time += durations[i];
			}
			times[durations.length] = time * TIMESCALE / timescale;
			compositionOffsets = new long[durations.length];
			int sample = 0;
			// Expands the run-length entries, each an offset for count samples, into one offset
			// per sample; entries past the last sample are ignored.
			for (CompositionTimeToSample.Entry entry : track.getCompositionTimeEntries())
			{
				for (int i = 0; i < entry.getCount() && sample < durations.length; i++)
					compositionOffsets[sample++] = entry.getOffset() * TIMESCALE / timescale;
			}
			long size = 0;
			for (int i = 0; i < durations.length; i++)
				size += track.getSamples().get(i).getSize();
			// Bits a second: 1,000,000 bytes over 10 s (100,000,000 units) give 8,000,000 *
			// 10,000,000 / 100,000,000 = 800,000; a zero-length track gives 0.
			bitrate = times[durations.length] > 0 ? (int)(size * 8 * TIMESCALE / times[durations.length]) : 0;
		}

		boolean isSync(int sample)
		{
			// Sync sample numbers are 1-based, hence sample + 1, and binarySearch needs the table
			// sorted; with no table every sample counts as sync.
			return track.getSyncSamples() == null || Arrays.binarySearch(track.getSyncSamples(), sample + 1) >= 0;
		}

		String getXMLSamples()
		{
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < starts.size(); i++)
			{
				long start = times[starts.get(i)];
				// d runs to the next fragment's start, or to the track's end for the last one, so
				// the durations add up to the track's duration.
				sb.append("<c t=\"" + start + "\" d=\"" + (getEnd(i) - start) + "\"/>\n");
			}
			return sb.toString();
		}

		long getEnd(int fragment)
		{
			return times[getEndSample(fragment)];
		}

		/**
		 * The sample after the fragment's last one.
		 */
		int getEndSample(int fragment)
		{
			return fragment + 1 < starts.size() ? starts.get(fragment + 1) : times.length - 1;
		}
	}

	private List<String> streamNames;
	private TrackIndex video = null;
	private TrackIndex audio = null;
	private String playlistStr;

	public HTTPStreamerSmoothStreamerIndexMP4(File file, String streamName) throws IOException
	{
		streamNames = Collections.singletonList(streamName);
		Movie movie = MovieCreator.build(file.getPath());
		for (Track track : movie.getTracks())
		{
			// Only the first track of each kind is taken, and only when its first sample entry
			// holds an avcC or esds box; other tracks are skipped.
			if (video == null && track.getHandler().equals("vide") && !track.getSampleEntries().get(0).getBoxes(AvcConfigurationBox.class).isEmpty())
				video = new TrackIndex(track, 1);
			else if (audio == null && track.getHandler().equals("soun") && !track.getSampleEntries().get(0).getBoxes(ESDescriptorBox.class).isEmpty())
				audio = new TrackIndex(track, 2);
		}
		if (video == null && audio == null)
			throw new IOException("No H.264 or AAC track: " + file);

		// cut holds the start of the last fragment begun; FRAGMENT_DURATION is in ms, so * 10000
		// turns 2000 ms into 20,000,000 units.
		long cut = -1;
		if (video != null)
		{
			for (int i = 0; i < video.times.length - 1; i++)
			{
				// The first sample always opens a fragment, sync or not; later ones open one only
				// at a sync sample at least 2 s after the last cut. With sync samples every 1.5 s,
				// cuts fall at 0, 3 and 6 s.
				if (video.starts.isEmpty() || (video.isSync(i) && video.times[i] - cut >= LiveStreamPacketizerSmoothStreaming.FRAGMENT_DURATION * 10000L))
				{
					video.starts.add(i);
					cut = video.times[i];
				}
			}
		}
		if (audio != null)
		{
			int fragment = 0;
			for (int i = 0; i < audio.times.length - 1; i++)
			{
				// Without video, the first audio sample opens a fragment and later ones cut by
				// duration alone, with no sync test.
				boolean start = audio.starts.isEmpty();
				if (video != null)
				{
					// Each audio sample at or past the next video start opens an audio fragment.
					// Several video starts can pass at once when no audio fell between them, so
					// audio may have fewer fragments than video, and its start times differ from
					// the video ones.
					while (fragment + 1 < video.starts.size() && audio.times[i] >= video.times[video.starts.get(fragment + 1)])
					{
						fragment++;
						start = true;
					}
				}
				else if (audio.times[i] - cut >= LiveStreamPacketizerSmoothStreaming.FRAGMENT_DURATION * 10000L)
				{
					start = true;
				}
				if (start)
				{
					audio.starts.add(i);
					cut = audio.times[i];
				}
			}
		}
		playlistStr = createPlaylistStr();
	}

	private String createPlaylistStr()
	{
		long duration = Math.max(video == null ? 0 : video.times[video.times.length - 1], audio == null ? 0 : audio.times[audio.times.length - 1]);
		StringBuffer sb = new StringBuffer("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
		sb.append("<SmoothStreamingMedia MajorVersion=\"2\" MinorVersion=\"0\" Duration=\"" + duration + "\" TimeScale=\"10000000\">\n");
		if (video != null)
		{
			// Only the first sample entry and its first SPS and PPS go into CodecPrivateData; the
			// display size repeats the coded width and height.
			VisualSampleEntry entry = (VisualSampleEntry)video.track.getSampleEntries().get(0);
			AvcConfigurationBox avcConfig = entry.getBoxes(AvcConfigurationBox.class).get(0);
			H264CodecConfigParts parts = new H264CodecConfigParts();
			parts.sps = toBytes(avcConfig.getSequenceParameterSets().get(0));
			parts.pps = toBytes(avcConfig.getPictureParameterSets().get(0));
			String size = "MaxWidth=\"" + entry.getWidth() + "\" MaxHeight=\"" + entry.getHeight() + "\"";
			sb.append("<StreamIndex Type=\"video\" Chunks=\"" + video.starts.size() + "\" QualityLevels=\"1\" " + size + " DisplayWidth=\"" + entry.getWidth() + "\" DisplayHeight=\"" + entry.getHeight() + "\" TimeScale=\"10000000\" Url=\"" + LiveStreamPacketizerSmoothStreaming.URL_VIDEO + "\">\n");
			sb.append("<QualityLevel Index=\"0\" Bitrate=\"" + video.bitrate + "\" FourCC=\"H264\" " + size + " CodecPrivateData=\"" + BufferUtils.encodeHexString(H264Utils.configPartsToSmoothPrivateData(parts)) + "\"/>\n");
			sb.append(video.getXMLSamples() + "</StreamIndex>\n");
		}
		if (audio != null)
		{
			ESDescriptorBox esds = audio.track.getSampleEntries().get(0).getBoxes(ESDescriptorBox.class).get(0);
			byte[] config = esds.getEsDescriptor().getDecoderConfigDescriptor().getAudioSpecificInfo().getConfigBytes();
			sb.append("<StreamIndex Type=\"audio\" Chunks=\"" + audio.starts.size() + "\" QualityLevels=\"1\" TimeScale=\"10000000\" Url=\"" + LiveStreamPacketizerSmoothStreaming.URL_AUDIO + "\">\n");
			sb.append(LiveStreamPacketizerSmoothStreamerUtils.getXMLQualityLevelAudio(audio.bitrate + "", config));
			sb.append(audio.getXMLSamples() + "</StreamIndex>\n");
		}
		sb.append("</SmoothStreamingMedia>\n");
		return sb.toString();
	}

	/**
	 * The whole of the buffer, whatever its position: the parser may hand on one already read.
	 */
	private static byte[] toBytes(ByteBuffer buffer)
	{
		// duplicate leaves the source's position alone; rewind keeps the limit, so the bytes from
		// 0 up to the limit are copied.
		ByteBuffer all = buffer.duplicate();
		all.rewind();
		byte[] bytes = new byte[all.remaining()];
		all.get(bytes);
		return bytes;
	}

	public List<String> getStreamNames()
	{
		return streamNames;
	}

	public String getPlaylistStr()
	{
		return playlistStr;
	}

	public synchronized RTPPacketFragmentList getFragment(int fragmentType, int bitrate, long chunkId, boolean isInfo)
	{
		// The match is on the exact t value written in this track's manifest list, so a time from
		// the other track's list finds nothing unless both happen to start together.
		TrackIndex index = fragmentType == 9 ? video : fragmentType == 8 ? audio : null;
		int fragment = 0;
		while (index != null && fragment < index.starts.size() && index.times[index.starts.get(fragment)] != chunkId)
			fragment++;
		if (index == null || fragment == index.starts.size())
			return null;

		SmoothStreamingFragmentWriterContext context = new SmoothStreamingFragmentWriterContext();
		// 1-based fragment position, so the same fragment always gets the same number.
		context.sequenceNumber = fragment + 1;
		SmoothStreamingFragmentWriterMedia media = new SmoothStreamingFragmentWriterMedia();
		media.trackId = index.trackId;
		media.startTime = chunkId;
		media.duration = index.getEnd(fragment) - chunkId;
		// Each sample lasts to the next entry of times, so the last sample of the last fragment
		// ends at the track's end, and the durations add up to media.duration.
		int end = index.getEndSample(fragment);
		for (int i = index.starts.get(fragment); i < end; i++)
			media.addSample(toBytes(index.track.getSamples().get(i).asByteBuffer()), index.times[i + 1] - index.times[i], index.isSync(i), index.compositionOffsets[i]);

		RTPPacketFragmentList fragmentList = new RTPPacketFragmentList();
		fragmentList.addPacketFragment(new RTPPacketFragment(SmoothStreamingFragmentWriter.writeFragment(context, media, isInfo)));
		return fragmentList;
	}
}
