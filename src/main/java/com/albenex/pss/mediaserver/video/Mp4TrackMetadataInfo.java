/*
 * Walks a parsed MP4 movie box and collects what playback needs: video, audio and subtitle stream
 * metadata, each with its sample table, edit list, timescale and fragment defaults, plus vendor
 * user-data boxes. processMovieBox fixes the order. User data comes first, so the compatibility
 * flags, burn-in and JSON track ids, channel mode and header box are known before tracks are
 * classified. Each trak comes next, then mvex, whose entries are matched to track ids recorded
 * earlier. Per-track values live in the track* fields, which processTrackStart resets and the
 * header, handler, media-header and sample-description steps fill in turn.
 */
package com.albenex.pss.mediaserver.video;

import com.coremedia.iso.boxes.Box;
import com.coremedia.iso.boxes.Container;
import com.coremedia.iso.boxes.EditBox;
import com.coremedia.iso.boxes.EditListBox;
import com.coremedia.iso.boxes.HandlerBox;
import com.coremedia.iso.boxes.MediaBox;
import com.coremedia.iso.boxes.MediaHeaderBox;
import com.coremedia.iso.boxes.MediaInformationBox;
import com.coremedia.iso.boxes.MovieBox;
import com.coremedia.iso.boxes.SampleDescriptionBox;
import com.coremedia.iso.boxes.SampleTableBox;
import com.coremedia.iso.boxes.TrackBox;
import com.coremedia.iso.boxes.TrackHeaderBox;
import com.coremedia.iso.boxes.UserBox;
import com.coremedia.iso.boxes.UserDataBox;
import com.coremedia.iso.boxes.apple.AppleWaveBox;
import com.coremedia.iso.boxes.fragment.MovieExtendsBox;
import com.coremedia.iso.boxes.fragment.TrackExtendsBox;
import com.coremedia.iso.boxes.sampleentry.AbstractSampleEntry;
import com.coremedia.iso.boxes.sampleentry.AudioSampleEntry;
import com.coremedia.iso.boxes.sampleentry.TextSampleEntry;
import com.coremedia.iso.boxes.sampleentry.VisualSampleEntry;
import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.manager.model.SimpleTransformMatrix;
import com.albenex.pss.manager.model.VideoDar;
import com.albenex.pss.mediaserver.TimecodeTrackInfo;
import com.albenex.pss.mediaserver.codec.PixelFormatAndRange;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.aac.AacUtil;
import com.albenex.pss.util.aac.Mpeg4AudioConfig;
import com.albenex.pss.util.h264.H264Util;
import com.albenex.pss.util.mp4.MyAvccBox;
import com.albenex.pss.util.mp4.MyGlblBox;
import com.albenex.pss.util.mp4.PssMp4Constants;
import com.albenex.pss.util.mp4.PssTimeZoneBox;
import com.albenex.pss.util.mp4.PssTimecodeTrackBox;
import com.googlecode.mp4parser.boxes.apple.PixelAspectRationAtom;
import com.googlecode.mp4parser.boxes.mp4.AbstractDescriptorBox;
import com.googlecode.mp4parser.boxes.mp4.objectdescriptors.AudioSpecificConfig;
import com.googlecode.mp4parser.boxes.mp4.objectdescriptors.AudioSpecificConfigUtil;
import com.googlecode.mp4parser.boxes.mp4.objectdescriptors.BaseDescriptor;
import com.googlecode.mp4parser.boxes.mp4.objectdescriptors.DecoderConfigDescriptor;
import com.googlecode.mp4parser.boxes.mp4.objectdescriptors.DecoderSpecificInfo;
import com.googlecode.mp4parser.boxes.mp4.objectdescriptors.DecoderSpecificInfoUtil;
import com.googlecode.mp4parser.boxes.mp4.objectdescriptors.ESDescriptor;
import com.googlecode.mp4parser.util.Matrix;
import com.mp4parser.iso14496.part12.BitRateBox;
import com.mp4parser.iso14496.part15.HevcConfigurationBox;
import com.mp4parser.iso14496.part15.HevcDecoderConfigurationRecord;

import java.awt.Dimension;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Information extracted from MP4 movie metadata
 */
public class Mp4TrackMetadataInfo {
	private static final Log LOG = Log.makeLog();

	public static class AudioTrackInfo {
		public long id;
		public AudioStreamMetadata metadata;
		public SampleTableBox sampleTableBox;
		public EditListBox editBox;
		public long ticksPerSec;
		public TrackExtendsBox extendsBox;
	}

	public static class SubtitleInfo {
		public SubtitleStreamPurpose purpose;
		public SubtitleStreamMetadata metadata;
		public SampleTableBox sampleTableBox;
		public EditListBox editBox;
		public long ticksPerSec;
	}

	/**
	 * Raw payload of the header user box; when it is present, MP3 audio found later is reported as
	 * MP2.
	 */
	public byte[] pssHeaderQBox;
	public byte[] pssFooterQBox;
	public String timeZone;
	/**
	 * Longest media duration in seconds over all tracks with a nonzero timescale; stays 0 if there
	 * are none.
	 */
	public double maxTrackDuration;
	public TimecodeTrackInfo timecodeTrack;

	public VideoStreamMetadata videoMeta;
	public EditListBox videoEditBox;
	public long videoTicksPerSec;
	public SampleTableBox videoSampleTableBox;
	public TrackExtendsBox videoExtendsBox;
	/**
	 * Read from the compatibility box as a little-endian long; stays 0 when that box is absent or
	 * too short.
	 */
	public long prerecordTransition;
	/**
	 * One entry per audio track with a recognized codec, in trak order, so index 0 is the default
	 * track.
	 */
	public final ArrayList<AudioTrackInfo> audioTracks = new ArrayList<AudioTrackInfo>();

	/** The default/primary audio track metadata, or null if there is no audio. 
	 */
	public AudioStreamMetadata getDefaultAudioMeta() {
		return audioTracks.isEmpty() ? null : audioTracks.get(0).metadata;
	}

	public ArrayList<SubtitleInfo> subtitles = new ArrayList<SubtitleInfo>();

	// track ids read from the compatibility box
	private byte burninTrackId, jsonTrackId;
	/**
	 * Set only when video metadata is built; used to match a trex entry to the video track.
	 */
	private long videoTrackId;
	/**
	 * Stays NORMAL unless the compatibility box carries an in-range ordinal.
	 */
	private AudioStreamChannelMode audioChannelMode = AudioStreamChannelMode.NORMAL;
	private boolean videoPassthroughCertified = false;
	// metadata of the track currently being processed
	private Codec trackCodec;
	private boolean isVideoTrack;
	private boolean isAudioTrack;
	private SubtitleStreamPurpose trackSubtitlePurpose;
	private String trackAudioLabel;
	private long trackId;
	private EditListBox trackEditListBox;
	private int trackSampleRate;
	private int trackChannels;
	private Double trackBps;
	private long trackTicksPerSec;
	private Matrix trackMatrix;

	/**
	 * User data must come before tracks because track classification and codec naming read its
	 * results, and tracks must come before mvex because trex matching needs the recorded track
	 * ids.
	 */
	public void processMovieBox(MovieBox movieBox) throws IOException {
		for (UserDataBox udb : movieBox.getBoxes(UserDataBox.class)) 
			processUserDataBox(udb);

		for (TrackBox trackBox : movieBox.getBoxes(TrackBox.class)) 
			processTrackBox(trackBox);
		
		for (MovieExtendsBox mvex : movieBox.getBoxes(MovieExtendsBox.class)) 
			processMovieExtendsBox(mvex);
	}

	private void processUserDataBox(UserDataBox udb) {
		for (UserBox ub : udb.getBoxes(UserBox.class))
			processUserBox(ub);
		for (PssTimeZoneBox ub : udb.getBoxes(PssTimeZoneBox.class))
			processTimeZoneBox(ub);
		for (PssTimecodeTrackBox ub : udb.getBoxes(PssTimecodeTrackBox.class))
			processTimecodeTrackBox(ub);
	}

	public void processUserBox(UserBox userBox) {
		if (Arrays.equals(PssMp4Constants.PSS_HEADER_USER_BOX_TYPE, userBox.getUserType())) 
			pssHeaderQBox = userBox.getData();

		else if (Arrays.equals(PssMp4Constants.PSS_COMPATIBILITY_BOX_TYPE, userBox.getUserType())) {
			if (userBox.getData() != null)
				processCompatibilityBox(ByteBuffer.wrap(userBox.getData()));
		}
		else if (Arrays.equals(PssMp4Constants.PSS_FOOTER_USER_BOX_TYPE, userBox.getUserType())) {
			if(userBox.getData() != null)
				pssFooterQBox=userBox.getData();
		}
	}

	public void processTimeZoneBox(PssTimeZoneBox box) {
		this.timeZone = box.getTimeZone();
	}

	public void processTimecodeTrackBox(PssTimecodeTrackBox box) {
		this.timecodeTrack = new TimecodeTrackInfo(box.getFormat(), box.getContainsFieldOffsets(), 
				box.getFieldOffsetsGolombM());
	}

	/**
	 * Each field is optional from the end: a shorter buffer stops parsing and leaves the remaining
	 * fields at their defaults. Layout is a 4-byte flag word, the burn-in id byte, one skipped
	 * byte, an 8-byte long, the JSON id byte and the channel-mode byte.
	 */
	private void processCompatibilityBox(ByteBuffer bb) {
		bb.order(ByteOrder.LITTLE_ENDIAN);
		if(bb.remaining() < 4)
			return;
		int compat = bb.getInt();
		// Only bit 0 of the flag word is read.
		if ((compat & 1) != 0)
			videoPassthroughCertified = true;
		if(bb.remaining() < 1)
			return;
		// The id is kept as a signed byte, so an id above 127 reads negative and the > 0 test in
		// processHandlerBox never matches it.
		burninTrackId = bb.get();
		if(bb.remaining() < 1)
			return;
		bb.get(); // unused byte
		if(bb.remaining() < 8)
			return;
		this.prerecordTransition = bb.getLong();
		if (bb.remaining() < 1)
			return;
		this.jsonTrackId = bb.get();
		if (bb.remaining() < 1)
			return;
		// get() is signed, so a byte above 127 gives a negative index and is ignored by the range
		// check.
		int audioChannelModeIndex = bb.get();
		if (audioChannelModeIndex >= 0 && audioChannelModeIndex < AudioStreamChannelMode.values().length)
			audioChannelMode = AudioStreamChannelMode.values()[audioChannelModeIndex];
	}

	/**
	 * Each step may leave parts of the per-track state unset; a sample entry is recorded only when
	 * the handler, media header and sample description are all present.
	 */
	private void processTrackBox(TrackBox trackBox) throws IOException {
		processTrackStart();

		// use the first edit list found
		editBoxes:
		for (EditBox editBox : trackBox.getBoxes(EditBox.class)) 
			for (EditListBox elb : editBox.getBoxes(EditListBox.class)) {
				trackEditListBox = elb;
				break editBoxes;
			}

		// The header must run before the handler because subtitle purpose is chosen by comparing
		// trackId.
		TrackHeaderBox hdr = trackBox.getTrackHeaderBox();
		if (hdr != null) processTrackHeaderBox(hdr);

		MediaBox mediaBox = trackBox.getMediaBox();
		if (mediaBox == null) return;

		HandlerBox handlerBox = mediaBox.getHandlerBox();
		if (handlerBox != null) processHandlerBox(handlerBox);

		MediaHeaderBox mediaHeaderBox = mediaBox.getMediaHeaderBox();
		if (mediaHeaderBox != null) processMediaHeaderBox(mediaHeaderBox);

		MediaInformationBox mediaInfoBox = mediaBox.getMediaInformationBox();
		// When any of these boxes is missing, the track contributes nothing except its duration.
		if (handlerBox != null && mediaHeaderBox != null && mediaInfoBox != null) {
			SampleTableBox seb = mediaInfoBox.getSampleTableBox();
			SampleDescriptionBox sdb = seb != null ? seb.getSampleDescriptionBox() : null;
			if (seb != null && sdb != null) {
				processSampleDescriptionBox(sdb, seb);
			}
		}
	}

	public void processTrackStart() {
		// reset state for this track
		trackCodec = null;
		isAudioTrack = isVideoTrack = false;
		trackSubtitlePurpose = null;
		trackAudioLabel = null;
		trackId = -1;
		trackEditListBox = null;
		trackMatrix = null;
		// default timescale until a media header provides one
		trackTicksPerSec = 90 * 1000;
	}

	public void processTrackHeaderBox(TrackHeaderBox headerBox) {
		trackId = headerBox.getTrackId();
		trackMatrix = headerBox.getMatrix();
	}

	public void processHandlerBox(HandlerBox handlerBox) {
		// Standard MP4 handler types; any other type leaves both flags false and may mark a
		// subtitle track.
		isVideoTrack = "vide".equals(handlerBox.getHandlerType());
		isAudioTrack = "soun".equals(handlerBox.getHandlerType());

		if (isAudioTrack) {
			String handlerName = handlerBox.getName();
			// the generic handler name "SoundHandler" is not used as a label
			if (StringUtil.isEmpty(handlerName) || "SoundHandler".equals(handlerName))
				trackAudioLabel = null;
			else
				trackAudioLabel = handlerName;
		}
		// trackId >= 0 means a track header was seen, and an id of 0 from the compatibility box
		// means no such track.
		if (!isVideoTrack && !isAudioTrack && trackId >= 0) {
			if (burninTrackId > 0 && trackId == burninTrackId) {
				this.trackSubtitlePurpose = SubtitleStreamPurpose.SIMPLE_BURN_IN;
			} else if (jsonTrackId > 0 && trackId == jsonTrackId) {
				this.trackSubtitlePurpose = SubtitleStreamPurpose.JSON_BURN_IN;
			}
		}
	}

	public void processMediaHeaderBox(MediaHeaderBox box) {
		// Example: duration 900000 at timescale 90000 gives 10.0 seconds; a zero timescale is
		// skipped, so no infinite or NaN value reaches maxTrackDuration.
		trackTicksPerSec = box.getTimescale();
		if (trackTicksPerSec != 0) {
			double trackDuration = (double) box.getDuration() / (double) trackTicksPerSec;
			if (trackDuration > maxTrackDuration)
				maxTrackDuration = trackDuration;
		}
	}
	
	public void processSampleDescriptionBox(SampleDescriptionBox sdb, SampleTableBox sampleTableBox) throws IOException {
		// only the first sample entry is used
		AbstractSampleEntry ase = sdb.getSampleEntry();
		// Only the first video track is used, while every audio track is added, and text entries
		// count only on tracks marked as burn-in or JSON.
		if (videoMeta == null &&
				ase instanceof VisualSampleEntry && isVideoTrack) {
			processVisualSampleEntry((VisualSampleEntry)ase, sampleTableBox);	
		}			
		else if (ase instanceof AudioSampleEntry && isAudioTrack) {			
			processAudioSampleEntry((AudioSampleEntry)ase, sampleTableBox);
		}			
		else if (ase instanceof TextSampleEntry && this.trackSubtitlePurpose != null) {
			processSubtitleBox((TextSampleEntry)ase, sampleTableBox);
		}
	}

	private void processVisualSampleEntry(VisualSampleEntry vse, SampleTableBox sampleTableBox) throws IOException {
		String codecName = vse.getType();
		// This name-based codec may be overwritten inside getCodecExtraData when an ES descriptor
		// carries an object type.
		trackCodec = getVideoCodecFromBoxName(codecName);
		trackBps = null;

		Dimension size = new Dimension(vse.getWidth(), vse.getHeight());
		// The frame rate passed on is always 25; it is not derived from the sample table.
		int fps = 25;
		byte[] codecData = getCodecExtraData(vse);

		// If several bit-rate boxes exist, the last one wins, and it overrides any average bit
		// rate taken from an ES descriptor.
		for (BitRateBox b : vse.getBoxes(BitRateBox.class))
			trackBps = (double) b.getAvgBitrate();
		if (trackCodec == Codec.H264 && codecData != null )
			size = H264Util.computeDimension(codecData, size);

		VideoDar dar = VideoDar.SQUARE_PIXELS;
		// With several pixel-aspect boxes, the last one decides; without one, pixels are treated
		// as square.
		for (PixelAspectRationAtom pasp : vse.getBoxes(PixelAspectRationAtom.class))
			dar = VideoDar.fromPixelAspectRatio(size, new Dimension(pasp.gethSpacing(), pasp.getvSpacing()));

		// The check comes after extra-data parsing because that parsing can change trackCodec; the
		// exception propagates out of processMovieBox.
		if (trackCodec == null) {
			throw new IOException("Unrecognized video codec " + codecName);
		}

		vse.setParent(null);

		this.videoMeta = new VideoStreamMetadata(trackCodec, size, dar, fps,
				codecData);

		if (trackCodec == Codec.H264 && codecData != null)
			computeH264PixelFormat(videoMeta, codecData);

		videoMeta.setPassthroughCertified(videoPassthroughCertified);

		videoMeta.setDefaultTransform(SimpleTransformMatrix.fromMp4Matrix(this.trackMatrix), null);

		if (trackBps != null)
			videoMeta.setBps(trackBps);

		// Per-track state is copied into the public video fields so it survives the reset for the
		// next track.
		this.videoEditBox = trackEditListBox;
		this.videoTicksPerSec = trackTicksPerSec;
		this.videoSampleTableBox = sampleTableBox;
		this.videoTrackId = trackId;
	}

	private void processAudioSampleEntry(AudioSampleEntry ase, SampleTableBox sampleTableBox) throws IOException {
		String codecName = ase.getType();
		trackCodec = getAudioCodecFromBoxName(codecName);
		trackBps = null;

		// Set before getCodecExtraData because the AAC path reads it as input and may replace it,
		// along with trackChannels, with the values from the audio config.
		trackSampleRate = (int) ase.getSampleRate();
		int sampleBits = ase.getSampleSize();
		trackChannels = ase.getChannelCount();
		byte[] codecData = getCodecExtraData(ase);

		// Null can come from the box name or from an unlisted object type in the ES descriptor;
		// the track is then skipped, not failed.
		if (trackCodec == null) {
			LOG.info("Unrecognized audio codec %s; audio will be unavailable",
					codecName);
			return;
		}
		
		// Valid only because user data is processed before tracks, so the header box is already
		// known here.
		if(this.pssHeaderQBox != null && trackCodec == Codec.MP3)
			trackCodec = Codec.MP2;
		
		ase.setParent(null);
	
		AudioStreamMetadata thisAudioMeta =
			new AudioStreamMetadata(trackCodec, trackSampleRate, sampleBits, 
					trackChannels, audioChannelMode, codecData,
					null, trackAudioLabel);
		
		if (trackBps != null)
			thisAudioMeta.setBps(trackBps);
		
		AudioTrackInfo info = new AudioTrackInfo();
		info.metadata = thisAudioMeta;
		info.id = trackId;
		info.editBox = trackEditListBox;
		info.ticksPerSec = trackTicksPerSec;
		info.sampleTableBox = sampleTableBox;
		audioTracks.add(info);
	}

	private void processSubtitleBox(TextSampleEntry tse, SampleTableBox sampleTableBox) throws IOException {
		// Only tx3g text entries become subtitles; other text formats are ignored.
		if (!StringUtil.areEqual(tse.getType(), "tx3g")) return;

		SubtitleInfo subtitle = new SubtitleInfo();
		subtitle.purpose = this.trackSubtitlePurpose;
		subtitle.metadata = new SubtitleStreamMetadata(this.trackSubtitlePurpose, 12); 
		subtitle.sampleTableBox = sampleTableBox;
		subtitle.editBox = trackEditListBox;
		subtitle.ticksPerSec = trackTicksPerSec;
		subtitles.add(subtitle);
	}

	private void processMovieExtendsBox(MovieExtendsBox mvex) {
		for (TrackExtendsBox trex : mvex.getBoxes(TrackExtendsBox.class)) {
			// A trex matching the video id is never also checked against audio ids; otherwise the
			// first audio track with that id takes it.
			if (videoMeta != null && trex.getTrackId() == videoTrackId) {
				videoExtendsBox = trex;
			} else {
				for (AudioTrackInfo info : audioTracks) {
					if (trex.getTrackId() == info.id) {
						info.extendsBox = trex;
						break;
					}
				}
			}
		}
	}

	public static Codec getVideoCodecFromBoxName(String codecName) {
		if (codecName.equals("mp4v") || codecName.equals("DIVX")
				|| codecName.equals("XVID")) {
			return Codec.MPEG4;
		} else if (codecName.equals("avc1") || codecName.equals("AVin") || codecName.startsWith("ai")) {
			return Codec.H264;
		} else if (codecName.equals("jpeg") || codecName.equals("mjpa") || codecName.equals("dmb1") || codecName.equals("mjpb")) {
			return Codec.JPEG;
		} else if (codecName.equals("hev1") || codecName.equals("hvc1")) {
			return Codec.H265;
		} else if (codecName.equals("m2v1")) {
			return Codec.MPEG2VIDEO;
		} else {
			return null;
		}
	}

	/**
	 * Scans child boxes in order and returns the first codec configuration found, or null. An ES
	 * descriptor also sets trackBps and trackCodec as side effects. Its search continues past the
	 * descriptor only when it has neither decoder-specific info nor an audio config.
	 */
	private byte[] getCodecExtraData(Container ase) {
		for (Box box : ase.getBoxes()) {
			if (box instanceof AbstractDescriptorBox) {
				AbstractDescriptorBox adb = (AbstractDescriptorBox)box;
				BaseDescriptor d = adb.getDescriptor();
				if (d instanceof ESDescriptor) {
					ESDescriptor esd = (ESDescriptor) d;
					DecoderConfigDescriptor dcd = esd.getDecoderConfigDescriptor();
					if (dcd != null) {
						// A zero average bit rate is treated as unknown and leaves trackBps as it
						// was.
						if (dcd.getAvgBitRate() > 0) this.trackBps = (double) dcd.getAvgBitRate();

						// An unlisted object type sets trackCodec to null, so callers then treat
						// the track as unrecognized.
						this.trackCodec = getCodecFromDecoderConfigDescriptorObjectType(dcd.getObjectTypeIndication());

						// DecoderSpecificInfo takes precedence over AudioSpecificConfig
						// AudioSpecificConfig needed by aac for sample rate and channel count info
						DecoderSpecificInfo dsi = dcd.getDecoderSpecificInfo();
						if (dsi != null) {
							return DecoderSpecificInfoUtil.getBytes(dsi);
						} else {
							AudioSpecificConfig asc = dcd.getAudioSpecificInfo();
							if (trackCodec == Codec.AAC && asc != null) {
								// The current trackSampleRate is passed in with the config.
								Mpeg4AudioConfig config = AacUtil.getAudioConfigFromExtraData(asc, trackSampleRate);
								if (config != null) {
									// set actual audio output sample rate and channel count.
									this.trackSampleRate = config.actual_sample_rate;
									this.trackChannels = config.channel_count;
								}
							}
							if (asc != null) {
								return AudioSpecificConfigUtil.getConfigBytes(asc);
							}
						}
					}
				}
			}
			else if (box instanceof MyAvccBox) {
				return ((MyAvccBox)box).getBytes();
			}
			else if (box instanceof HevcConfigurationBox) {
				HevcConfigurationBox hevcConfigurationBox = (HevcConfigurationBox) box;
				HevcDecoderConfigurationRecord hevcDecoderConfigurationRecord
						= hevcConfigurationBox.getHevcDecoderConfigurationRecord();
				// The record is serialized into an array of exactly its reported size.
				byte[] data = new byte[hevcDecoderConfigurationRecord.getSize()];
				hevcDecoderConfigurationRecord.write(ByteBuffer.wrap(data));
				return data;
			}
			else if(box instanceof MyGlblBox) {
				return ((MyGlblBox) box).getBytes();
			}
			else if(box instanceof AppleWaveBox) {
				// Recurses into the wave box's children; its result is returned even when null, so
				// boxes after the wave box are not examined.
				return getCodecExtraData((AppleWaveBox) box);
			}
		}
		return null;
	}

	private void computeH264PixelFormat(VideoStreamMetadata vm, byte[] codecData) {
		PixelFormatAndRange pf = H264Util.computePixelFormat(codecData);
		vm.setPixelFormat(pf.pixelFormat, pf.range);
	}

	/**
	 * Maps the object type indication of an ES decoder config descriptor; any value not listed
	 * yields null.
	 */
	public static Codec getCodecFromDecoderConfigDescriptorObjectType(int objectTypeIndicator) {
		switch (objectTypeIndicator) {
		case 64: // 0x40
		case 102: // 0x66
		case 103: // 0x67
		case 104: // 0x68
			return Codec.AAC;
		case 108: // 0x6C
			return Codec.JPEG;
		case 33:
			return Codec.H264;
		case 35:
			return Codec.H265;
		case 32: // 0x20
			return Codec.MPEG4;
		case 96: // 0x60
		case 97: // 0x61
		case 98: // 0x62
		case 99: // 0x63
		case 100: // 0x64
		case 101: // 0x65
			return Codec.MPEG2VIDEO;
		case 105: // 0x69
		case 107: // 0x6B
			return Codec.MP3;
		default:
			return null;
		}
	}

	/**
	 * Matches the whole sample-entry type exactly, case included; any other type yields null.
	 */
	public static Codec getAudioCodecFromBoxName(String name) {
		if (name.equals("mp4a"))
			return Codec.AAC;
		else if (name.equals(".mp2"))
			return Codec.MP2;
		else if (name.equals(".mp3"))
			return Codec.MP3;
		else if (name.equals("sowt"))
			return Codec.PCM_S16LE;
		else if (name.equals("alaw"))
			return Codec.ALAW;
		else if (name.equals("ulaw"))
			return Codec.ULAW;
		else
			return null;
	}
}
