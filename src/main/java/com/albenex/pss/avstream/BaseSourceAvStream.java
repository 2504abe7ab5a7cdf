package com.albenex.pss.avstream;

import com.albenex.pss.ivr.input.LocalVideoInputAuth;
import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.manager.model.VideoDar;
import com.albenex.pss.avstream.timing.StreamGroupTimestampConditioner;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspAudioStreamMetadata;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspFrameMeta;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspVideoStreamMetadata;
import com.albenex.pss.mediaserver.codec.CodecManager;
import com.albenex.pss.util.Log;

import io.netty.buffer.ByteBuf;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Base of the stream sources (cameras, devices, local inputs, playback). It keeps the attached
 * receivers, connects to the source while it is wanted (a receiver is attached, or the stream is
 * kept connected) and the source is powered, sends the source's metadata and frames to each
 * receiver through its wrapper, and watches for frames stopping. A receiver whose constraints the
 * source does not meet is handed to a TranscodingAvStream of its own, which takes this stream and
 * transcodes it (when the stream has a codec manager).
 *
 * Subclasses set videoMeta, audioMeta and streamMeta under the mutex, then call outputMeta and
 * the output frame methods; they report the end of the stream with reportStreamGone.
 */
public abstract class BaseSourceAvStream implements ManagedAvStream {

	private static final Log LOG = Log.makeLog();

	/**
	 * receiveTimeout is called once no frame has arrived for this long while the heartbeat timer
	 * runs.
	 */
	private static final int FRAME_TIMEOUT_SECS = 10;

	/**
	 * Delay before reconnecting after the source went offline.
	 */
	private static final int RECONNECT_DELAY_MS = 5000;

	protected final ScheduledExecutorService executor;
	protected final CodecManager codecManager;
	protected final String name;
	protected final Object mutex;

	protected RtspVideoStreamMetadata videoMeta;
	protected RtspAudioStreamMetadata audioMeta;
	protected AvStreamMetadata streamMeta;

	protected LocalVideoInputAuth auth;
	protected VideoDar dar;
	protected StreamLatencyParams latency;
	protected boolean passthroughCertified;
	/**
	 * Keeps the timestamps of the streams a subclass conditions (such as audio and video read from
	 * one source) aligned with each other; set by the subclass when it starts reading.
	 */
	protected StreamGroupTimestampConditioner tscondGroup;
	private int muteMask;
	private volatile String error;

	private final List<AvStreamReceiverWrapper> receivers = new ArrayList<>();
	private final Set<AvStreamReceiverWrapper> untranscodable = new HashSet<>();
	/** The receivers handed to a transcoder, with it. */
	private final Map<AvStreamReceiverWrapper, TranscodingAvStream> transcoded = new HashMap<>();
	private boolean keepConnected;
	private boolean wantAudio = true;
	private boolean wantVideo = true;
	private boolean started;
	private PowerMode powerMode = PowerMode.ON;

	private ScheduledFuture<?> heartbeat;
	private long lastFrameMillis;

	/**
	 * Wall-clock time of video timestamp 0, and the clock position of the latest audio frame, used
	 * to base the timestamps of receivers that start late.
	 */
	private Instant videoEpoch;
	private long lastAudioTimestamp;
	private long lastAudioMillis;

	/**
	 * @param mutex the lock guarding the stream state, or null to use this stream
	 */
	protected BaseSourceAvStream(ScheduledExecutorService executor, CodecManager codecManager, String name, Object mutex) {
		this.executor = executor;
		this.codecManager = codecManager;
		this.name = name;
		this.mutex = mutex != null ? mutex : this;
	}

	/**
	 * Whether metadata and frames can be sent now.
	 */
	protected abstract boolean isStreamAvailable();

	/**
	 * Opens the connection to the source; frames then arrive through the output methods.
	 */
	protected abstract void connect();

	/**
	 * Closes the connection to the source if it is no longer wanted.
	 */
	protected abstract void stopIfRequired();

	/**
	 * No frame has arrived for secsElapsed seconds.
	 */
	protected abstract void receiveTimeout(int secsElapsed);

	/**
	 * Whether a receiver attaching to a running stream may be sent the metadata at once, before
	 * the next frame.
	 */
	protected boolean canSendEarlyMeta() {
		return videoMeta != null || audioMeta != null;
	}

	/**
	 * The wall-clock time of a receiver's first frame, given its base timestamp in milliseconds
	 * of the video clock.
	 */
	protected Instant calculateStreamEpochForReceiver(long timestampOffsetMs) {
		Instant epoch = videoEpoch != null ? videoEpoch : Instant.now().minusMillis(timestampOffsetMs);
		return epoch.plusMillis(timestampOffsetMs);
	}

	// ------------------------------------------------------------------------------------------
	// configuration

	@Override
	public void setParameters(boolean keepConnected, Boolean audio, Boolean video, StreamLatencyParams latency) {
		synchronized (mutex) {
			this.keepConnected = keepConnected;
			if (audio != null) {
				this.wantAudio = audio;
			}
			if (video != null) {
				this.wantVideo = video;
			}
			this.latency = latency;
		}
	}

	@Override
	public void setAuth(LocalVideoInputAuth auth) {
		this.auth = auth;
	}

	@Override
	public void setDar(VideoDar dar) {
		this.dar = dar;
	}

	@Override
	public void setPassthroughCertified(boolean passthroughCertified) {
		this.passthroughCertified = passthroughCertified;
	}

	@Override
	public void setPowerMode(PowerMode powerMode) {
		PowerMode old;
		synchronized (mutex) {
			old = this.powerMode;
			this.powerMode = powerMode;
		}
		if (old == powerMode) {
			return;
		}
		if (powerMode == PowerMode.OFF) {
			stopIfRequired();
		} else {
			connectIfRequired();
		}
	}

	// ------------------------------------------------------------------------------------------
	// lifecycle

	@Override
	public void start() {
		synchronized (mutex) {
			started = true;
		}
		connectIfRequired();
	}

	/**
	 * Whether the source should be connected: the stream is started or has receivers, is wanted
	 * (a receiver or keepConnected) and the source is not powered off.
	 */
	protected boolean shouldConnect() {
		synchronized (mutex) {
			return powerMode != PowerMode.OFF && (keepConnected ? started || !receivers.isEmpty() : !receivers.isEmpty());
		}
	}

	protected void connectIfRequired() {
		if (shouldConnect()) {
			connect();
		}
	}

	/**
	 * The source went offline: reconnect after a delay if the stream is still wanted.
	 *
	 * @param immediate reconnect at once instead of after the delay
	 */
	protected void handleOffline(boolean immediate) {
		if (shouldConnect()) {
			executor.schedule(this::connectIfRequired, immediate ? 0 : RECONNECT_DELAY_MS, TimeUnit.MILLISECONDS);
		}
	}

	// ------------------------------------------------------------------------------------------
	// receivers

	@Override
	public void addStreamReceiver(AvStreamReceiverWrapper listenerWrapper) {
		boolean sendMeta;
		synchronized (mutex) {
			if (receivers.contains(listenerWrapper)) {
				return;
			}
			receivers.add(listenerWrapper);
			sendMeta = isStreamAvailable() && canSendEarlyMeta();
			if (sendMeta) {
				sendMetaTo(listenerWrapper);
			}
		}
		connectIfRequired();
	}

	@Override
	public void removeStreamReceiver(AvStreamReceiverWrapper listenerWrapper) {
		boolean stop;
		TranscodingAvStream transcoder;
		synchronized (mutex) {
			transcoder = transcoded.remove(listenerWrapper);
			if (transcoder == null && !receivers.remove(listenerWrapper)) {
				return;
			}
			untranscodable.remove(listenerWrapper);
			stop = receivers.isEmpty() && !keepConnected;
		}
		if (transcoder != null) {
			// the transcoder stops the receiver, then leaves this stream
			transcoder.removeStreamReceiver(listenerWrapper);
			return;
		}
		listenerWrapper.ensureStopped(null);
		if (stop) {
			stopIfRequired();
		}
	}

	/**
	 * Whether any receiver is attached.
	 */
	protected boolean hasStreamReceivers() {
		synchronized (mutex) {
			return !receivers.isEmpty();
		}
	}

	/**
	 * Bit n set mutes audio channel n (0 for the first); null or 0 mutes none. Only 16-bit PCM
	 * audio can be muted per channel here; other codecs pass unchanged.
	 */
	@Override
	public void setMuteMask(Integer muteMask) {
		synchronized (mutex) {
			this.muteMask = muteMask != null ? muteMask : 0;
		}
	}

	/**
	 * Silences the samples of the muted channels of a 16-bit PCM frame in place.
	 */
	private void applyMuteMask(ByteBuf frame) {
		int mask;
		RtspAudioStreamMetadata meta;
		synchronized (mutex) {
			mask = muteMask;
			meta = audioMeta;
		}
		if (mask == 0 || meta == null || meta.codec != Codec.PCM_S16LE || meta.channels <= 0) {
			return;
		}
		int frameSize = meta.channels * 2;
		for (int pos = frame.readerIndex(); pos + frameSize <= frame.writerIndex(); pos += frameSize) {
			for (int c = 0; c < meta.channels && c < Integer.SIZE; c++) {
				if ((mask & (1 << c)) != 0) {
					frame.setShort(pos + c * 2, 0);
				}
			}
		}
	}

	private List<AvStreamReceiverWrapper> receiversCopy() {
		synchronized (mutex) {
			return new ArrayList<>(receivers);
		}
	}

	// ------------------------------------------------------------------------------------------
	// output

	/**
	 * Sends the current metadata to every receiver that has not started a stream yet.
	 */
	protected void outputMeta() {
		for (AvStreamReceiverWrapper w : receiversCopy()) {
			sendMetaTo(w);
		}
	}

	private void sendMetaTo(AvStreamReceiverWrapper w) {
		if (needsTranscoding(w)) {
			return;
		}
		if (w.beforeSendMeta(wantVideo && videoMeta != null, wantAudio && audioMeta != null)) {
			sendStarting(w);
		}
	}

	/**
	 * Sends streamStarting with the wanted streams.
	 */
	private void sendStarting(AvStreamReceiverWrapper w) {
		RtspVideoStreamMetadata v = wantVideo ? videoMeta : null;
		RtspAudioStreamMetadata a = wantAudio ? audioMeta : null;
		if (v != null && passthroughCertified) {
			v.setPassthroughCertified(true);
		}
		w.sendStreamStarting(v, a, streamMeta);
	}

	/**
	 * Streams that meet a receiver's constraints are passed on as they are. A receiver whose
	 * constraints need transcoding is handed to a transcoder of its own (true is returned, and it
	 * is no longer sent anything here); without a codec manager it is sent nothing (logged once per
	 * receiver).
	 */
	private boolean needsTranscoding(AvStreamReceiverWrapper w) {
		AvStreamConstraints c = w.getStreamConstraints();
		if (c == null || this instanceof TranscodingAvStream) {
			return false;
		}
		RtspVideoStreamMetadata v = wantVideo ? videoMeta : null;
		RtspAudioStreamMetadata a = wantAudio ? audioMeta : null;
		AvStreamMetadata sm = streamMeta != null ? streamMeta : new AvStreamMetadata(false, null);
		boolean video = v != null && c.wantVideo && c.shouldTranscodeVideo(v, sm);
		boolean audio = a != null && c.wantAudio && c.shouldTranscodeAudio(a);
		if (!video && !audio) {
			return false;
		}
		TranscodingAvStream transcoder;
		synchronized (mutex) {
			if (codecManager == null) {
				if (untranscodable.add(w)) {
					LOG.warn("%s: receiver %s needs %s transcoding, which this stream has no codec manager for", name, c, c.getTranscodeStreamDescription(video));
				}
				return true;
			}
			if (!receivers.remove(w)) {
				return true;
			}
			transcoder = new TranscodingAvStream(this, c);
			transcoded.put(w, transcoder);
		}
		LOG.info("%s: transcoding to %s for receiver %s", name, c.getTranscodeStreamDescription(video), c);
		transcoder.addStreamReceiver(w);
		return true;
	}

	/**
	 * Sends a video frame to the receivers. The frame's release is called once every receiver
	 * has finished with it.
	 *
	 * @param newStreamsOnly only send it to receivers whose stream has not started yet
	 */
	protected void outputVideoFrame(RtspFrameMeta frameMeta, ByteBuf frame, boolean newStreamsOnly) {
		lastFrameMillis = System.currentTimeMillis();
		if (videoMeta != null && videoEpoch == null && frameMeta.timestamp >= 0) {
			videoEpoch = Instant.now().minusMillis(frameMeta.timestamp * 1000 / Math.max(1, videoMeta.clock));
		}
		try {
			for (AvStreamReceiverWrapper w : receiversCopy()) {
				if (needsTranscoding(w)) {
					continue;
				}
				int flags = w.beforeSendVideoFrame(frameMeta.iframe, newStreamsOnly);
				if ((flags & AvStreamReceiverWrapper.SEND_STARTING) != 0) {
					sendStarting(w);
				}
				if ((flags & AvStreamReceiverWrapper.SEND_SET_BASETIME) != 0) {
					long videoBase = frameMeta.timestamp;
					long audioBase = currentAudioTimestamp();
					long offsetMs = videoMeta != null ? videoBase * 1000 / Math.max(1, videoMeta.clock) : 0;
					w.setBaseTimestamps(videoBase, audioBase, calculateStreamEpochForReceiver(offsetMs));
				}
				if ((flags & AvStreamReceiverWrapper.SEND_FRAME) != 0) {
					w.sendVideoStreamFrame(frameMeta, frame);
				}
			}
		} finally {
			frameMeta.release();
		}
	}

	/**
	 * Sends an audio frame to the receivers; the frame's release is called once every receiver
	 * has finished with it.
	 */
	protected void outputAudioFrame(RtspFrameMeta frameMeta, ByteBuf frame) {
		applyMuteMask(frame);
		long now = System.currentTimeMillis();
		lastFrameMillis = now;
		synchronized (mutex) {
			lastAudioTimestamp = frameMeta.timestamp;
			lastAudioMillis = now;
		}
		boolean audioOnly = videoMeta == null || !wantVideo;
		try {
			for (AvStreamReceiverWrapper w : receiversCopy()) {
				if (needsTranscoding(w)) {
					continue;
				}
				int flags = w.beforeSendAudioFrame(audioOnly);
				if ((flags & AvStreamReceiverWrapper.SEND_STARTING) != 0) {
					sendStarting(w);
				}
				if ((flags & AvStreamReceiverWrapper.SEND_SET_BASETIME) != 0) {
					w.setBaseTimestamps(0, frameMeta.timestamp, Instant.now());
				}
				if ((flags & AvStreamReceiverWrapper.SEND_FRAME) != 0) {
					w.sendAudioStreamFrame(frameMeta, frame);
				}
			}
		} finally {
			frameMeta.release();
		}
	}

	/**
	 * The audio clock position now, extrapolated from the latest audio frame.
	 */
	private long currentAudioTimestamp() {
		synchronized (mutex) {
			if (audioMeta == null || lastAudioMillis == 0) {
				return 0;
			}
			long elapsed = System.currentTimeMillis() - lastAudioMillis;
			return lastAudioTimestamp + elapsed * audioMeta.clock / 1000;
		}
	}

	@Override
	public String getError() {
		return error;
	}

	/**
	 * Records the stream's connection error, or clears it with null.
	 */
	protected void setError(String error) {
		this.error = error;
	}

	// ------------------------------------------------------------------------------------------
	// end of stream

	/**
	 * Starts reporting the end of the stream: called under the mutex, it resets the stream state
	 * and returns the receivers that must be told, which completeReportStreamGone then tells
	 * outside the mutex.
	 */
	protected ArrayList<AvStreamReceiverWrapper> startReportStreamGone(String reason) {
		ArrayList<AvStreamReceiverWrapper> sendClosed = new ArrayList<>();
		synchronized (mutex) {
			videoEpoch = null;
			lastAudioMillis = 0;
			for (AvStreamReceiverWrapper w : receivers) {
				if (w.beforeSendStop(reason)) {
					sendClosed.add(w);
				}
			}
		}
		return sendClosed;
	}

	protected void completeReportStreamGone(List<AvStreamReceiverWrapper> sendClosed) {
		if (sendClosed == null) {
			return;
		}
		for (AvStreamReceiverWrapper w : sendClosed) {
			w.sendStop();
		}
	}

	/**
	 * Tells every receiver that the stream has ended.
	 */
	protected void reportStreamGone(String reason) {
		LOG.info("%s: stream gone: %s", name, reason);
		completeReportStreamGone(startReportStreamGone(reason));
	}

	// ------------------------------------------------------------------------------------------
	// frame timeout

	/**
	 * Starts watching for frames; receiveTimeout is called once if none arrives for
	 * FRAME_TIMEOUT_SECS.
	 */
	protected void startHeartbeatTimer() {
		synchronized (mutex) {
			stopHeartbeatTimer();
			lastFrameMillis = System.currentTimeMillis();
			heartbeat = executor.scheduleWithFixedDelay(this::checkHeartbeat, 1, 1, TimeUnit.SECONDS);
		}
	}

	protected void stopHeartbeatTimer() {
		synchronized (mutex) {
			if (heartbeat != null) {
				heartbeat.cancel(false);
				heartbeat = null;
			}
		}
	}

	private void checkHeartbeat() {
		int secs = (int) ((System.currentTimeMillis() - lastFrameMillis) / 1000);
		if (secs < FRAME_TIMEOUT_SECS) {
			return;
		}
		stopHeartbeatTimer();
		try {
			receiveTimeout(secs);
		} catch (Throwable t) {
			LOG.error(t, "%s: error handling frame timeout", name);
		}
	}

	@Override
	public String toString() {
		return name;
	}
}
