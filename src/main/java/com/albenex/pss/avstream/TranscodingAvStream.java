/*
 * Sits between a source stream and one set of receiver constraints: connect attaches an Input
 * receiver to the source with the same constraints but transcoding set to NEVER, so the source's
 * own frames arrive here. On each streamStarting, Input decides per stream whether to transcode,
 * starts the pipelines and passes the rest through; the pipelines answer through Output, which
 * builds the encoder metadata in encoderReady and forwards encoded frames. Input, Output and close
 * share the metadata, pipelines and readiness under mutex, and disposePipelines resets them on
 * every restart or stop. A stream whose pipeline cannot start is left out of the output rather
 * than failing it.
 */
package com.albenex.pss.avstream;

import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.manager.model.VideoDar;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspAudioStreamMetadata;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspFrameMeta;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspVideoStreamMetadata;
import com.albenex.pss.mediaserver.AudioTranscodeTimingAdjustment;
import com.albenex.pss.mediaserver.ClientCodecParams;
import com.albenex.pss.mediaserver.PlayQuality;
import com.albenex.pss.mediaserver.codec.AudioOutputCodecValues;
import com.albenex.pss.mediaserver.codec.CodecPipelineListener;
import com.albenex.pss.mediaserver.codec.FrameFlags;
import com.albenex.pss.mediaserver.codec.MediaRequestAudioCodecPipeline;
import com.albenex.pss.mediaserver.codec.VideoCodecPipeline;
import com.albenex.pss.mediaserver.codec.VideoCodecValues;
import com.albenex.pss.mediaserver.response.DataWrittenListener;
import com.albenex.pss.mediaserver.video.AudioStreamMetadata;
import com.albenex.pss.mediaserver.video.VideoStreamMetadata;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.awt.Dimension;
import java.nio.ByteBuffer;

/**
 * Serves a receiver whose constraints the source's video or audio does not meet: it takes the
 * source's stream and transcodes what the constraints do not accept with the ffmpeg pipelines that
 * run in the codec server's place (VideoCodecPipeline, MediaRequestAudioCodecPipeline), passing the
 * rest on as it is. Video is encoded to the constraints' codec (H.264 for live view, fitted within
 * MAX_LIVEVIEW_DIMENSION and no higher than the player's H.264 profile), audio to the constraints'
 * codec, sample rate and channels. The output starts once the metadata of every stream it carries
 * is known (an H.264 encoder's with its first frame); frames before that are dropped.
 */
class TranscodingAvStream extends BaseSourceAvStream {

	private static final Log LOG = Log.makeLog();

	private final BaseSourceAvStream src;
	private final AvStreamConstraints constraints;

	/**
	 * Non-null while attached to the source; isReady also requires it.
	 */
	private AvStreamReceiverWrapper input;
	private VideoCodecPipeline videoPipeline;
	private MediaRequestAudioCodecPipeline audioPipeline;
	/**
	 * The audio encoder's settings, used for its metadata and output timestamps.
	 */
	private AudioOutputCodecValues audioValues;
	/**
	 * Size and clock recorded in startVideo for the metadata built in encoderReady.
	 */
	private Dimension videoSize;
	private int videoClock;
	private int audioInputClock;
	/**
	 * Cleared when a pipeline cannot start, so the output goes on without that stream.
	 */
	private boolean expectVideo;
	private boolean expectAudio;
	/** Output timestamp of the first transcoded audio frame, -1 until the first source frame. */
	private long audioBase = -1;

	TranscodingAvStream(BaseSourceAvStream src, AvStreamConstraints constraints) {
		super(src.executor, src.codecManager, src.name + " " + constraints, null);
		this.src = src;
		this.constraints = constraints;
	}

	/** The metadata of every stream the output carries is known. */
	private boolean isReady() {
		synchronized (mutex) {
			// Video transcoded with audio passed through: audioMeta is set at once but videoMeta
			// stays null until encoderReady, so not yet ready; with neither stream expected it is
			// never ready.
			return input != null && (expectVideo || expectAudio) && (!expectVideo || videoMeta != null) && (!expectAudio || audioMeta != null);
		}
	}

	@Override
	protected boolean isStreamAvailable() {
		return isReady();
	}

	@Override
	protected void connect() {
		AvStreamReceiverWrapper w;
		synchronized (mutex) {
			if (input != null) {
				return;
			}
			// A clone, so the shared constraints keep their own transcode settings while this
			// receiver asks for raw frames.
			AvStreamConstraints c = constraints.clone();
			c.wantFrames = true;
			c.vtranscode = AvStreamConstraints.Transcode.NEVER;
			c.atranscode = AvStreamConstraints.Transcode.NEVER;
			w = input = new AvStreamReceiverWrapper(new Input(), c);
		}
		src.addStreamReceiver(w);
	}

	@Override
	protected void stopIfRequired() {
		if (!shouldConnect()) {
			// No closed flag is set, so a later connect can attach again.
			close();
		}
	}

	@Override
	protected void receiveTimeout(int secsElapsed) {
	}

	@Override
	public void close() {
		AvStreamReceiverWrapper w;
		synchronized (mutex) {
			w = input;
			input = null;
		}
		if (w != null) {
			src.removeStreamReceiver(w);
		}
		disposePipelines();
	}

	private void disposePipelines() {
		VideoCodecPipeline v;
		MediaRequestAudioCodecPipeline a;
		synchronized (mutex) {
			v = videoPipeline;
			a = audioPipeline;
			videoPipeline = null;
			audioPipeline = null;
			videoMeta = null;
			audioMeta = null;
			// Taken and cleared under the lock, disposed outside it; audioBase resets so the next
			// stream anchors its own timestamps.
			audioBase = -1;
		}
		if (v != null) {
			v.dispose();
		}
		if (a != null) {
			a.dispose();
		}
	}

	/** The ffmpeg name of the highest H.264 profile the receiver takes, null for any. */
	private static String h264ProfileName(Integer profile) {
		// Standard H.264 profile numbers: 66 gives "baseline", 77 and 88 give "main", 100 or more
		// gives null; "avc1.4D401F" parsed by constraintsForVideo gives 0x4D = 77, "main".
		if (profile == null || profile >= 100) {
			return null;
		}
		return profile >= 77 ? "main" : "baseline";
	}

	private VideoCodecPipeline startVideo(RtspVideoStreamMetadata v) {
		Codec out = constraints.videoLiveViewable || constraints.videoCodec == null ? Codec.H264 : constraints.videoCodec;
		// Only live-viewable output is bounded by MAX_LIVEVIEW_DIMENSION; otherwise 0 is passed.
		int limit = constraints.videoLiveViewable ? AvStreamConstraints.MAX_LIVEVIEW_DIMENSION : 0;
		VideoCodecValues values = VideoCodecValues.compute(v, false, null, new ClientCodecParams(PlayQuality.HIGHEST, limit, true, null, null, false),
				v.fps, out);
		VideoCodecPipeline p = new VideoCodecPipeline(new Output(), codecManager, values, 0.0, false, true, false, 0.0, 0.0);
		try {
			p.setLiveEncoder(h264ProfileName(constraints.h264Profile));
			p.setupEncoder();
			p.selectDecodePath(p.createDecodePath(v));
		} catch (RuntimeException e) {
			// A half-built pipeline is disposed; the exception reaches streamStarting, which drops
			// video.
			p.dispose();
			throw e;
		}
		// Recorded only once setup succeeded.
		videoSize = new Dimension(values.finalWidth, values.finalHeight);
		videoClock = v.clock;
		return p;
	}

	private MediaRequestAudioCodecPipeline startAudio(RtspAudioStreamMetadata a) {
		Codec out = constraints.audioCodec != null ? constraints.audioCodec : a.codec;
		AudioOutputCodecValues base = AudioOutputCodecValues.compute(out, a, null);
		// No values means this codec cannot be encoded; streamStarting then drops audio.
		if (base == null) {
			throw new IllegalArgumentException("Cannot encode audio to " + out);
		}
		int rate = constraints.audioSampleRate != null ? constraints.audioSampleRate : base.sampleRate;
		int channels = constraints.audioChannels != null ? constraints.audioChannels : base.outputChannels;
		audioInputClock = a.clock;
		audioValues = new AudioOutputCodecValues(out, rate, base.bitsPerSample, channels, base.bitRate,
				base.samplesPerFrame > 1 ? base.samplesPerFrame : Math.max(1, rate / 50));
		return new MediaRequestAudioCodecPipeline(new Output(), codecManager, audioValues, a, AudioTranscodeTimingAdjustment.forPassthrough(0, 0), true);
	}

	/** The source's stream, as the constraints want it but untranscoded. */
	private class Input implements AvStreamReceiver {

		@Override
		public void streamStarting(RtspVideoStreamMetadata v, RtspAudioStreamMetadata a, AvStreamMetadata sm) {
			// Each start drops the pipelines and metadata of the previous one.
			disposePipelines();
			// A missing stream metadata is replaced only for the checks; streamMeta keeps null.
			AvStreamMetadata checked = sm != null ? sm : new AvStreamMetadata(false, null);
			boolean transcodeVideo = v != null && constraints.shouldTranscodeVideo(v, checked);
			boolean transcodeAudio = a != null && constraints.shouldTranscodeAudio(a);
			synchronized (mutex) {
				streamMeta = sm;
				// Passed-through streams take the source's metadata now; transcoded ones wait for
				// encoderReady.
				videoMeta = transcodeVideo ? null : v;
				audioMeta = transcodeAudio ? null : a;
				expectVideo = v != null;
				expectAudio = a != null;
				if (transcodeVideo) {
					try {
						videoPipeline = startVideo(v);
					} catch (RuntimeException e) {
						LOG.warn("%s: cannot transcode video %s: %s", name, v, e.getMessage());
						expectVideo = false;
					}
				}
				if (transcodeAudio) {
					try {
						audioPipeline = startAudio(a);
					} catch (RuntimeException e) {
						LOG.warn("%s: cannot transcode audio %s: %s", name, a, e.getMessage());
						expectAudio = false;
					}
				}
			}
			// With nothing to transcode, the output starts at once.
			if (isReady()) {
				outputMeta();
			}
		}

		@Override
		public void videoStreamFrame(RtspFrameMeta frameMeta, ByteBuf frame) {
			VideoCodecPipeline p;
			synchronized (mutex) {
				p = videoPipeline;
			}
			if (p != null) {
				// The pipeline releases the frame through the given callback.
				p.processFrame((double) frameMeta.timestamp, IoUtil.toBuffer(frame), frameMeta.iframe, null, frameMeta::release);
			} else if (isReady() && videoMeta != null) {
				outputVideoFrame(frameMeta, frame, false);
			} else {
				frameMeta.release();
			}
		}

		@Override
		public void audioStreamFrame(RtspFrameMeta frameMeta, ByteBuf frame) {
			MediaRequestAudioCodecPipeline p;
			synchronized (mutex) {
				p = audioPipeline;
				if (p != null && audioBase < 0) {
					// The first source timestamp rescaled from the input clock to the output rate:
					// 16000 at 8000 Hz becomes 96000 at 48000 Hz; max(1, …) avoids dividing by
					// zero.
					audioBase = frameMeta.timestamp * audioValues.sampleRate / Math.max(1, audioInputClock);
				}
			}
			if (p != null) {
				try {
					p.processAudioFrame(0, IoUtil.toBuffer(frame), null, null);
				} finally {
					// Released when the call returns, whether or not it throws.
					frameMeta.release();
				}
			} else if (isReady() && audioMeta != null) {
				outputAudioFrame(frameMeta, frame);
			} else {
				frameMeta.release();
			}
		}

		@Override
		public void streamStopped(String error) {
			// Pipelines go before receivers are told the stream ended.
			disposePipelines();
			reportStreamGone(error);
		}
	}

	/** What the pipelines put out. */
	private class Output implements CodecPipelineListener {

		@Override
		public void setError(int httpErrorCode, String error) {
			// Pipeline errors are only logged; the stream goes on.
			LOG.warn("%s: %s", name, error);
		}

		@Override
		public void beforeWriteProcessedFrame(boolean isAudio, DataWrittenListener beforeDataWritten) {
		}

		@Override
		public void encoderReady(boolean isAudio) {
			synchronized (mutex) {
				if (isAudio) {
					// An encoder answering after its pipeline was disposed is ignored.
					if (audioPipeline == null) {
						return;
					}
					ByteBuffer config = audioPipeline.getEncoderMeta();
					byte[] asc = config == null ? null : IoUtil.toByteArray(config);
					// The clock is the sample rate, so output audio timestamps count samples.
					audioMeta = new RtspAudioStreamMetadata(new AudioStreamMetadata(audioValues.outputCodec, audioValues.sampleRate,
							audioValues.bitsPerSample, audioValues.outputChannels, asc, null), audioValues.sampleRate, null);
				} else {
					if (videoPipeline == null) {
						return;
					}
					ByteBuffer config = videoPipeline.getEncoderMeta();
					Codec codec = constraints.videoLiveViewable || constraints.videoCodec == null ? Codec.H264 : constraints.videoCodec;
					// Square pixels and no frame rate; the source clock is kept because encoded
					// frames carry source timestamps.
					videoMeta = new RtspVideoStreamMetadata(new VideoStreamMetadata(codec, videoSize, VideoDar.SQUARE_PIXELS, 0,
							config == null ? null : IoUtil.toByteArray(config)), videoClock, null);
				}
			}
			if (isReady()) {
				outputMeta();
			}
		}

		@Override
		public void handleProcessedFrame(ByteBuffer processedFrame, FrameFlags flags, double srcTimestamp, int frameSeqNo,
				DataWrittenListener onDataWritten) {
			// Encoded frames before the output starts are dropped.
			if (!isReady()) {
				return;
			}
			ByteBuf frame = Unpooled.wrappedBuffer(processedFrame);
			if (flags.isAudio()) {
				long timestamp;
				synchronized (mutex) {
					// Base plus sequence times frame size: base 96000, frame 3, 960 samples gives
					// 98880; max(0, …) covers a base not yet set.
					timestamp = Math.max(0, audioBase) + (long) frameSeqNo * audioValues.samplesPerFrame;
				}
				outputAudioFrame(new RtspFrameMeta(true, timestamp, null), frame);
			} else if (!flags.isNoDisplay()) {
				outputVideoFrame(new RtspFrameMeta(flags.isDecodeSyncPoint(), (long) srcTimestamp, null), frame, false);
			}
		}

		@Override
		public void handleLastDecodeFrameComplete(boolean isAudio) {
			LOG.info("%s: %s transcoder ended", name, isAudio ? "audio" : "video");
		}
	}
}
