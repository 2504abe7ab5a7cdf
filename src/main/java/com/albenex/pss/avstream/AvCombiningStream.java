/*
 * Joins a video-only subscription on one AvStream and an audio-only subscription on another into
 * one output stream. connect() registers two receiver wrappers whose constraints ask each source
 * for a single medium without transcoding; frames of the other medium are released and dropped.
 * Metadata is output once both sides have reported starting, and audio timestamps are shifted onto
 * the video timeline by the gap between the two epochs. Shared fields are guarded by mutex, and
 * close() or stopIfRequired() detach both receivers.
 */
package com.albenex.pss.avstream;

import com.albenex.pss.manager.webserver.rtsp.datasource.RtspAudioStreamMetadata;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspFrameMeta;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspVideoStreamMetadata;

import io.netty.buffer.ByteBuf;

import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.ScheduledExecutorService;

/** Combines a video stream with an audio stream.  Each stream can be independently stopped and
 * started and the timestamps will be adjusted to account for this. */
public class AvCombiningStream extends BaseSourceAvStream {

	/**
	 * With wantAudio false the wrapper passes null audio metadata and never sends audio frames;
	 * NEVER makes shouldTranscodeVideo return false.
	 */
	private static final AvStreamConstraints VIDEO_CONSTRAINTS = new AvStreamConstraints() {{
		wantAudio = false;
		vtranscode = Transcode.NEVER;
	}};
	private static final AvStreamConstraints AUDIO_CONSTRAINTS = new AvStreamConstraints() {{
		wantVideo = false;
		atranscode = Transcode.NEVER;
	}};

	private AvStream videoStream;
	private AvStream audioStream;
	private AvStreamReceiverWrapper videoReceiver;
	private AvStreamReceiverWrapper audioReceiver;
	private Instant videoEpoch;
	private Instant audioEpoch;				// Time of first audio sample.
	private long audioTimestampOffset;		// Relative to video timestamp, not audio_epoch, i.e. might be negative.
	private boolean attached;

	private AvCombiningStream(ScheduledExecutorService executor, AvStream videoStream, AvStream audioStream, Object mutex) {
		super(executor, null, "combine " + videoStream + " + " + audioStream, mutex);
		assert audioStream != null;
		assert videoStream != null;
		this.audioStream = audioStream;
		this.videoStream = videoStream;
	}

	/** Factory method. */
	public static AvCombiningStream create(ScheduledExecutorService executor, AvStream videoStream, AvStream audioStream, Object mutex) {
		AvCombiningStream avCombiningStream = new AvCombiningStream(executor, videoStream, audioStream, mutex);
		avCombiningStream.setParameters(false, true, true, null);
		return avCombiningStream;
	}

	/**
	 * Both metadata fields are set only by the receivers' streamStarting callbacks, so the stream
	 * is available only after each source has started.
	 */
	@Override protected boolean isStreamAvailable() {
		return videoMeta != null && audioMeta != null;
	}

	/**
	 * Audio is rebased onto video timestamps, so receiver epochs derive from the video epoch
	 * alone.
	 */
	@Override protected Instant  calculateStreamEpochForReceiver(long timestampOffsetMs) {
		return videoEpoch.plusMillis(timestampOffsetMs);
	}

	@Override protected void connect() {
		synchronized (mutex) {
			// The attached flag keeps repeated connects from registering twice; close() nulls
			// videoStream, so a closed stream never re-attaches.
			if (!attached && videoStream != null) {
				attached = true;
				// Fresh wrappers each time, so each attach begins in the wrapper's NO_STREAM
				// state.
				createReceivers();
				videoStream.addStreamReceiver(videoReceiver);
				audioStream.addStreamReceiver(audioReceiver);
			}
		}
	}

	/**
	 * Unlike stopIfRequired(), epochs are left as they are and no stream-gone report is made.
	 */
	@Override public void close() {
		synchronized (mutex) {
			if (attached) {
				attached = false;
				videoStream.removeStreamReceiver(videoReceiver);
				audioStream.removeStreamReceiver(audioReceiver);
			}
			videoStream = null;
			audioStream = null;
			videoMeta = null;
			audioMeta = null;
		}
	}

	@Override protected void receiveTimeout(int secsElapsed) {
	}

	/**
	 * Resets every per-session field so the next connect() recomputes metadata, epochs and offset
	 * from scratch.
	 */
	@Override protected void stopIfRequired() {
		synchronized (mutex) {
			if (attached) {
				attached = false;
				videoStream.removeStreamReceiver(videoReceiver);
				audioStream.removeStreamReceiver(audioReceiver);
				videoMeta = null;
				audioMeta = null;
				videoEpoch = null;
				audioEpoch = null;
				audioTimestampOffset = 0;
			}
		}

		reportStreamGone("stopped");
	}

	private void computeAudioOffset() {
		// Epoch gap in milliseconds converted to audio clock ticks; e.g. audio starting 200 ms
		// after video with an 8000 Hz clock gives 200 * 8000 / 1000 = 1600. Multiplying before
		// dividing keeps sub-tick precision; toMillis truncates.
		audioTimestampOffset = Duration.between(videoEpoch, audioEpoch).toMillis() * audioMeta.clock / 1000;
	}

	private void createReceivers() {
		videoReceiver = new AvStreamReceiverWrapper(new AvStreamReceiver() {
			@Override public void streamStarting(RtspVideoStreamMetadata videoMeta, RtspAudioStreamMetadata audioMeta, AvStreamMetadata streamMeta) {
				synchronized (mutex) {
					AvCombiningStream.this.videoMeta = videoMeta;
					AvCombiningStream.this.streamMeta = streamMeta;
					// Whichever side starts second triggers outputMeta(), so it runs only once
					// both metadata are present.
					if (AvCombiningStream.this.audioMeta != null)
						outputMeta();
				}
			}
			@Override public void streamStarted(Instant streamEpoch) {
				synchronized (mutex) {
					videoEpoch = streamEpoch;
					// The offset can only be computed once both epochs are known; whichever
					// arrives second does it.
					if (audioEpoch != null)
						computeAudioOffset();
				}
			}
			@Override public void videoStreamFrame(RtspFrameMeta frameMeta, ByteBuf frame) {
				AvCombiningStream.this.outputVideoFrame(frameMeta, frame, false);
			}
			@Override public void audioStreamFrame(RtspFrameMeta frameMeta, ByteBuf frame) {
				// The wrapper adds a reference before each delivery, so unused frames must be
				// released to keep counts balanced.
				frameMeta.release();
			}
			@Override public void streamStopped(String error) {
				// Callbacks arriving after this stream has detached are ignored; stopIfRequired()
				// reports the stream gone itself.
				if (attached) {
					synchronized (mutex) {
						videoMeta = null;
						videoEpoch = null;
					}
					reportStreamGone(error);
				}
			}
		}, VIDEO_CONSTRAINTS);

		audioReceiver = new AvStreamReceiverWrapper(new AvStreamReceiver() {
			@Override public void streamStarting(RtspVideoStreamMetadata videoMeta, RtspAudioStreamMetadata audioMeta, AvStreamMetadata streamMeta) {
				synchronized (mutex) {
					AvCombiningStream.this.audioMeta = audioMeta;
					if (AvCombiningStream.this.videoMeta != null)
						outputMeta();
				}
			}
			@Override public void streamStarted(Instant streamEpoch) {
				synchronized (mutex) {
					audioEpoch = streamEpoch;
					if (videoEpoch != null)
						computeAudioOffset();
				}
			}
			@Override public void videoStreamFrame(RtspFrameMeta frameMeta, ByteBuf frame) {
				frameMeta.release();
			}
			@Override public void audioStreamFrame(RtspFrameMeta frameMeta, ByteBuf frame) {
				synchronized (mutex) {
					// Without a video epoch there is no offset to apply, so audio is discarded
					// until video has started.
					if (videoEpoch == null) {
						frameMeta.release();
						return;
					}
					// A zero offset passes the frame through unchanged; otherwise the replacement
					// frame's release delegates to the original.
					if (audioTimestampOffset != 0)
						frameMeta = new RtspFrameMeta(frameMeta.iframe, frameMeta.timestamp + audioTimestampOffset, frameMeta::release);
				}
				// Called outside the mutex, like the video path.
				outputAudioFrame(frameMeta, frame);
			}
			@Override public void streamStopped(String error) {
				if (attached) {
					synchronized (mutex) {
						// Clearing audioEpoch makes the next audio start recompute the offset.
						audioMeta = null;
						audioEpoch = null;
					}
					reportStreamGone(error);
				}
			}
		}, AUDIO_CONSTRAINTS);
	}
}
