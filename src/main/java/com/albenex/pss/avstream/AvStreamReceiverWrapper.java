package com.albenex.pss.avstream;

import com.albenex.pss.manager.webserver.rtsp.datasource.RtspAudioStreamMetadata;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspFrameMeta;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspVideoStreamMetadata;
import com.albenex.pss.util.Log;

import io.netty.buffer.ByteBuf;

import java.time.Instant;

/** Wraps an AvStreamReceiver to:
 * - simplify video/audio frame timestamping and starvation.
 * - enforce a state machine.
 * Details in AvStreamReceiver. */

// Thread safe.  Exceptions thrown by the listener are logged, not propagated.
public class AvStreamReceiverWrapper {

	private final static Log LOG = Log.makeLog();

	public static final int SEND_STARTING = 1;
	public static final int SEND_FRAME = 2;			// the frame should be sent; afterSendFrame() follows each send.
	public static final int SEND_SET_BASETIME = 4;

	private final AvStreamReceiver listener;
	private final AvStreamConstraints constraints;
	/**
	 * Null constraints mean everything is wanted.
	 */
	private final boolean wantFrames;		// constraints.wantFrames
	private final boolean wantAudio;
	private final boolean wantVideo;

	private enum  ReportState {NO_STREAM /* nothing has been reported yet */, REPORTING_STARTING /* within streamStarting() */, REPORTING_STARTED /* waiting for setBaseTimestamps() */, UNREPORTING /* within streamStopped() */, STARTING /* streamStarting() sent, waiting for a frame that can start the stream */, STARTED /* started */ };

	private ReportState reportState = ReportState.NO_STREAM;	// all access is synchronized.
	/**
	 * Read without the lock in the send methods, so a stop may race one more frame through.
	 */
	private boolean pendingStop;		// sendStop() needed soon.   Only set when reportState is REPORTING_STARTING, REPORTING_STARTED, STARTING or STARTED.  After stopping, reportState always goes first to UNREPORTING then NO_STREAM.
	private String pendingStopReason;
	private int frameSendCount;			// number of concurrent sendVideoStreamFrame/sendAudioStreamFrame methods in progress.
	private long baseVideoTimestamp;	// set by setBaseTimestamps().
	private long baseAudioTimestamp;	// set by setBaseTimestamps().

	public AvStreamReceiverWrapper(AvStreamReceiver listener, AvStreamConstraints constraints) {
		this.listener = listener;
		this.constraints = constraints;
		wantFrames = constraints == null || constraints.wantFrames;
		wantVideo = constraints == null || constraints.wantVideo;
		wantAudio = constraints == null || constraints.wantAudio;
	}

	public AvStreamConstraints getStreamConstraints() {
		return constraints;
	}

	/** Called before sending stream metadata without a frame.
	 * @return 	true if sendStreamStarting() should be called.
	 */
	public boolean beforeSendMeta(boolean hasVideo, boolean hasAudio) {
		// Metadata only counts if it covers at least one wanted medium.
		if ((wantVideo && hasVideo) || (wantAudio && hasAudio)) {
			int result = beforeSendFrame(false, true);
			// canStart is false, so a frame can never be granted here.
			assert (result & SEND_FRAME) == 0;
			return (result & SEND_STARTING) != 0;
		} else
			return false;
	}

	/** @param iframe - whether this is an I frame.
	 *  @param newStreamsOnly - whether to drop this frame if streamStarted() has already been called for this stream.
	 */
	public int beforeSendVideoFrame(boolean iframe, boolean newStreamsOnly) {
		return wantVideo ? beforeSendFrame(iframe, newStreamsOnly) : 0;
	}

	/** @param audioOnlyStream - whether the stream has no video, so audio frames may start it. */
	public int beforeSendAudioFrame(boolean audioOnlyStream) {
		// Audio may start the stream only if there is no video wanted to start it.
		return wantAudio ? beforeSendFrame(audioOnlyStream || ! wantVideo, false) : 0;
	}

	/** If a stop is needed now then true is returned and sendStop() MUST be called. */
	public synchronized boolean beforeSendStop(String error) {
		switch (reportState) {
			// A start report is still running; its completion method sends the stop.
			case REPORTING_STARTING: case REPORTING_STARTED:
				pendingStop = true;
				pendingStopReason = error;
				break;
			case STARTING: case STARTED:
				// No frame is in flight, so the caller must send the stop itself immediately.
				if (frameSendCount == 0) {
					reportState = ReportState.UNREPORTING;
					pendingStopReason = error;
					return true;
				} else { // Wait for frames in progress to finish; afterSendFrame() then sends the stop.
					pendingStop = true;
					pendingStopReason = error;
				}
				break;
		}
		return false;
	}

	/** Ensure the stream is stopped by sending a stop if required.   May be called at any time. */
	public void ensureStopped(String error) {
		if (beforeSendStop(error))
			sendStop();
	}

	/** Set the base timestamps for all future sends, after a before...() call returned SEND_SET_BASETIME.
	 *  @param streamEpoch is passed to the listener's streamStarted().
	 */
	public void setBaseTimestamps(long baseVideoTimestamp, long baseAudioTimestamp, Instant streamEpoch) {
		this.baseVideoTimestamp = baseVideoTimestamp;
		this.baseAudioTimestamp = baseAudioTimestamp;

		try {
			// The listener is called outside the lock so it can call back into this wrapper
			// without deadlock.
			this.listener.streamStarted(streamEpoch);
		} catch(Throwable t) {
			LOG.error(t, "Error calling streamStarted");
		}

		boolean unreport = false;
		synchronized (this) {
			assert reportState==ReportState.REPORTING_STARTED;
			// A stop requested during the report is sent now unless frames are still in flight, in
			// which case afterSendFrame() sends it.
			if (pendingStop && frameSendCount==0) {
				unreport = true;
				pendingStop = false;
				reportState = ReportState.UNREPORTING;
			} else
				reportState = ReportState.STARTED;
		}
		if (unreport)
			sendStop();
	}

	/** Send streamStarting() with only those streams enabled by the constraints. */
	public void sendStreamStarting(RtspVideoStreamMetadata videoMeta, RtspAudioStreamMetadata audioMeta, AvStreamMetadata streamMeta) {
		try {
			this.listener.streamStarting(wantVideo ? videoMeta : null, wantAudio ? audioMeta : null, streamMeta);
		} catch(Throwable t) {
			LOG.error(t, "Error calling streamStarted()");
		}

		boolean unreport = false;
		synchronized (this) {
			assert reportState == ReportState.REPORTING_STARTING || reportState == ReportState.REPORTING_STARTED;	 // if STARTED/STARTING then the client has messed up
			// If REPORTING_STARTED, setBaseTimestamps() will finish the transition instead.
			if (reportState == ReportState.REPORTING_STARTING) {
				if (pendingStop && frameSendCount == 0) {
					unreport = true;
					pendingStop = false;
					reportState = ReportState.UNREPORTING;
				} else
					reportState = ReportState.STARTING;
			}
		}
		if (unreport)
			sendStop();
	}

	public void sendAudioStreamFrame(RtspFrameMeta frameMeta, ByteBuf frame) {
		try {
			if (!pendingStop) {
				long timestamp = frameMeta.timestamp - baseAudioTimestamp;
				// Audio earlier than the base time is dropped rather than sent with a negative
				// timestamp.
				if (timestamp >= 0) {
					frameMeta.addRef();	// Keep underlying data valid until downstream calls release().
					// Audio frames are all marked as key frames.
					listener.audioStreamFrame(new RtspFrameMeta(true, timestamp, frameMeta::release), frame);
				}
			}
		} catch(Throwable t) {
			LOG.error(t, "Error calling audioStreamFrame()");
		}
		// Always runs, even if the listener throws, to balance the count taken in
		// beforeSendFrame().
		afterSendFrame();
	}

	public void sendVideoStreamFrame(RtspFrameMeta frameMeta, ByteBuf frame) {
		try {
			if (!pendingStop) {
				// Video is not filtered for negative timestamps, unlike audio.
				long timestamp = frameMeta.timestamp - baseVideoTimestamp;
				frameMeta.addRef();	// Keep underlying data valid until downstream calls release().
				// Slice gives the listener its own indices without moving those of the shared
				// buffer.
				listener.videoStreamFrame(new RtspFrameMeta(frameMeta.iframe, timestamp, frameMeta::release), frame.slice());
			}
		} catch(Throwable t) {
			LOG.error(t, "Error calling videoStreamFrame()");
		}
		afterSendFrame();
	}

	public void sendStop() {
		try {
			listener.streamStopped(pendingStopReason);
		} catch(Throwable t) {
			LOG.error(t, "Error calling streamStopped()");
		}

		synchronized (this) {
			assert reportState == ReportState.UNREPORTING;
			reportState = ReportState.NO_STREAM;
		}
	}

	/** Called before any media is sent; returns SEND_... flags.
	 * @param canStart true if the caller can cause a streamStarted
	 * @param newStreamsOnly whether to drop this frame if streamStarted() has already been called for this stream */
	private synchronized int beforeSendFrame(boolean canStart, boolean newStreamsOnly) {
		int result = 0;
		switch (reportState) {
			case NO_STREAM:
				// A first frame that can start gets starting, base time and the frame in one go;
				// otherwise only metadata is reported.
				if (wantFrames && canStart) {
					reportState = ReportState.REPORTING_STARTED;
					result = SEND_STARTING | SEND_SET_BASETIME | SEND_FRAME;
				} else {
					reportState = ReportState.REPORTING_STARTING;
					result = SEND_STARTING;
				}
				break;
			case STARTING:
				// streamStarted() has not been called yet, so newStreamsOnly frames may start the stream.
				if (wantFrames && canStart && !pendingStop) {
					reportState = ReportState.REPORTING_STARTED;
					result = SEND_SET_BASETIME | SEND_FRAME;
				}
				break;
			case STARTED:
				if (!pendingStop && wantFrames  && ! newStreamsOnly)
					result = SEND_FRAME;
				break;
		}

		// Each granted frame must be paired with afterSendFrame(), which decrements the count.
		if ((result & SEND_FRAME) != 0)
			++frameSendCount;
		return result;
	}

	/** To be called after each frame is sent. */
	private void afterSendFrame() {
		boolean unreport = false;
		synchronized (this) {
			--frameSendCount;
			// The last in-flight frame sends any stop deferred while frames were being sent.
			if (frameSendCount==0 && pendingStop) {
				unreport = true;
				pendingStop = false;
				reportState = ReportState.UNREPORTING;
			}
		}
		if (unreport)
			sendStop();
	}
}
