/*
 * Adapts a live AvStream into an RTSP data source that can serve several playbacks at once.
 * setListener() attaches a metadata-only receiver; its first report is forwarded to the source
 * listener and kept as the reference. Later reports, and each playback's own start report, are
 * checked against that reference by areCompatibleMetas. play() creates an inner DataStream, which
 * registers its own frame receiver on the same source once its listener is set. A shared counter
 * tracks a setup hold plus one count per open playback, and when it reaches zero the source is
 * closed and its listener is told why.
 */
package com.albenex.pss.manager.webserver.rtsp.datasource;

import com.albenex.pss.avstream.AvStream;
import com.albenex.pss.avstream.AvStreamConstraints;
import com.albenex.pss.avstream.AvStreamMetadata;
import com.albenex.pss.avstream.AvStreamReceiver;
import com.albenex.pss.avstream.AvStreamReceiverWrapper;
import com.albenex.pss.avstream.ManagedAvStream;
import com.albenex.pss.manager.logic.device.stream.AvStreamBackChannelGroup;
import com.albenex.pss.manager.webserver.rtsp.RtspIdentity;
import com.albenex.pss.manager.webserver.rtsp.RtspRange;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import io.netty.buffer.ByteBuf;

import java.util.Date;
import java.util.Objects;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.bouncycastle.util.Arrays;

public class RtspAvStreamDataSource implements RtspDataSource {
    private static final Log LOG = Log.makeLog();
    private static final boolean DEBUG_TIMING = false;
    private static final boolean KEEP_STREAMS_OPEN = true;
    private final String name;
	private final ScheduledExecutorService executor;
    private final AvStreamBackChannelGroup backChannelGroup;
    private AvStream src;
    /**
     * When true, close() also closes src, which the constructor asserts is a ManagedAvStream.
     */
    private boolean ownSrc;
    private AvStreamConstraints constraints;
    private RtspDataSourceListener sourceListener;
    /**
     * Set by setListener() and cleared by close(); play() refuses new playbacks while it is null.
     */
    private AvStreamReceiverWrapper metadataListener;
    private Runnable audit;

    // For checking with later streams
    private RtspVideoStreamMetadata originalVideoMeta;
    /**
     * Reference metadata from the first report; null here means that track was absent at first, so
     * its later appearance counts as a mismatch.
     */
    private RtspAudioStreamMetadata originalAudioMeta;
    
    /**
     * Counts the hold taken in setListener() plus one per open playback; reaching zero kills the
     * source.
     */
    private AtomicInteger streamCount = new AtomicInteger(0);

    public RtspAvStreamDataSource(String name, ScheduledExecutorService executor, AvStream src, boolean ownSrc, AvStreamConstraints constraints, Runnable audit, AvStreamBackChannelGroup backChannelGroup) {
    	assert !ownSrc || src instanceof ManagedAvStream;
        this.name = name;
    	this.executor = executor;
        this.src = src;
        this.ownSrc = ownSrc;
        this.constraints = constraints;
        this.audit = audit;
        this.backChannelGroup = backChannelGroup;
    }

    @Override
	public void close() {
        // Clearing the field before removing the receiver makes a repeated close() skip the
        // removal.
        AvStreamReceiverWrapper mdl = metadataListener;
        metadataListener = null;
        if (mdl != null) {
            src.removeStreamReceiver(mdl);
        }
        if (ownSrc) {
            ((ManagedAvStream)src).close();
        }
    }

    @Override
	public String getName() {
        return name;
    }

    @Override
	public AvStreamBackChannelGroup getBackChannelGroup() {
        return backChannelGroup;
    }

    @Override
	public void setListener(RtspDataSourceListener listener) {
        this.sourceListener = listener;
        // The metadata receiver gets a copy of the constraints with wantFrames cleared, so the
        // shared constraints used by play() stay untouched.
        AvStreamConstraints c = constraints.clone();
        c.wantFrames = false;
        addDataStream(); // In case no client plays the stream we will force close after 5 seconds, else data streams remove this count themselves when complete
        AtomicBoolean gotMeta = new AtomicBoolean();
        this.metadataListener = new AvStreamReceiverWrapper(new AvStreamReceiver() {
			@Override
			public void streamStarting(RtspVideoStreamMetadata videoMeta, RtspAudioStreamMetadata audioMeta, AvStreamMetadata streamMeta) {
                if (gotMeta.compareAndSet(false, true)) {
                    // This source hasn't sent meta before, report video, audio and RTSP wrapper
                    executor.schedule(() -> {
                        // Releases the hold from setListener(). For example, the hold gives 1, a
                        // play() makes 2, this timer drops it to 1, and the client's close drops
                        // it to 0 and kills the source; with no play() the timer alone takes 1 to
                        // 0. The timer starts only when the first metadata arrives.
                        removeDataStream();
                    }, 5, TimeUnit.SECONDS);
                    RtspDataSourceListener l = RtspAvStreamDataSource.this.sourceListener;
                    if (l != null) {
                        // The reference metadata is recorded only if a listener is still set when
                        // the first report arrives.
                        originalVideoMeta = videoMeta;
                        originalAudioMeta = audioMeta;
                        l.streamMeta(videoMeta, audioMeta, null);
                    }
                } else {
                    // We have sent meta before, update will close the data source if incompatible
                    String incompatible = areCompatibleMetas(videoMeta, true, audioMeta, true);
                    if (incompatible != null) {
                        killDataSource(incompatible); // permanently broken
                    }
                }
			}
			@Override
			public void streamStopped(String error) {
			}
			@Override
			public void videoStreamFrame(RtspFrameMeta frameMeta, ByteBuf frame) {
			}
			@Override
			public void audioStreamFrame(RtspFrameMeta frameMeta, ByteBuf frame) {
			}
        }, c);
        src.addStreamReceiver(metadataListener);
    }
    
    /**
     * Returns null when compatible, otherwise the reason for the first mismatch, checking video
     * before audio and skipping any track whose flag is false. A track must keep its presence and
     * codec; for codec value 1 the codec data bytes must also match, and for values 9 and 15 the
     * channel count and sample rate must match. Example: a reference AAC track whose new report
     * carries different codec data returns "audio AAC extra data changed".
     */
    private String areCompatibleMetas(RtspVideoStreamMetadata videoMeta, boolean wantVideo, RtspAudioStreamMetadata audioMeta, boolean wantAudio) {
        // Video
        if (wantVideo) {
            if (videoMeta != null && originalVideoMeta == null) {
                return "video started";
            } else if (videoMeta == null && originalVideoMeta != null) {
                return "video stopped";
            } else if (videoMeta != null && videoMeta.codec != originalVideoMeta.codec) {
                return "video codec changed " + originalVideoMeta.codec + "->" + videoMeta.codec;
            }
        }
        // Audio
        if (wantAudio) {
            if (audioMeta != null && originalAudioMeta == null) {
                return "audio started";
            } else if (audioMeta == null && originalAudioMeta != null) {
                return "audio stopped";
            } else if (audioMeta != null) {
                if (audioMeta.codec != originalAudioMeta.codec) {
                    return "audio codec changed " + originalAudioMeta.codec + "->" + audioMeta.codec;
                } else {
                    switch (audioMeta.codec.dbValue()) {
                    case 1: // AAC
                        if (!Arrays.areEqual(audioMeta.codecData, originalAudioMeta.codecData)) {
                            return "audio AAC extra data changed";
                        }
                        break;
                    case 9:
                    case 15:
                        if (audioMeta.channels != originalAudioMeta.channels) {
                            return "audio channels changed " + originalAudioMeta.channels + "->" + audioMeta.channels;
                        }
                        if (audioMeta.sampleRate != originalAudioMeta.sampleRate) {
                            return "audio frequency changed " + originalAudioMeta.sampleRate + "->" + audioMeta.sampleRate;
                        }
                        break;
                    }
                }
            }
        }
        return null;
    }
    
	@Override
	public RtspDataStream play(RtspRange range, RtspIdentity identity, boolean wantAudio, boolean wantVideo) throws InvalidRangeException {
		// Null when setListener() was never called or the source has already been closed.
		if (metadataListener == null) {
		    return null;
		}
		// Counted before the DataStream exists; the DataStream's close releases this count.
		addDataStream();
        AvStreamConstraints c = constraints.clone();
        // A playback can only narrow the source constraints: a track is wanted only if both the
        // source and the request want it.
        c.wantAudio &= wantAudio;
        c.wantVideo &= wantVideo;
		return new DataStream(c);
	}

	@Override
	public boolean isLive() {
		return true;
	}

	@Override
	public AvStream getSource() {
		return src;
	}

    private void addDataStream() {
        streamCount.incrementAndGet();
    }

    private void removeDataStream() {
        if (streamCount.decrementAndGet() == 0) {
            killDataSource("unused");
        }
    }
    
    private void killDataSource(String reason) {
        close();
        RtspDataSourceListener l = sourceListener;
        sourceListener = null;
        if (l != null) {
            l.sourceClosed(reason);
        }
    }

    /**
     * One playback of the shared source; it forwards frames to its own listener and ends on
     * close() or when its start metadata stops matching the reference.
     */
    private class DataStream implements RtspDataStream {
        private RtspTimingAnalyzer debugTiming;
        private long lastVideoTimestamp;
        private long lastAudioTimestamp;
        /**
         * Guards close(reason) so the end notification and the count release happen once, even if
         * closes race.
         */
        private AtomicBoolean closed = new AtomicBoolean();
        private AvStreamReceiverWrapper rxWrapper;
        private RtspDataStreamListener listener;

        DataStream(AvStreamConstraints constraints) {
            this.rxWrapper = new AvStreamReceiverWrapper(new AvStreamReceiver() {
                @Override
                public void streamStopped(String error) {
                }
                @Override
                public void streamStarting(RtspVideoStreamMetadata videoMeta, RtspAudioStreamMetadata audioMeta, AvStreamMetadata streamMeta) {
                    // This data stream has its own constraints which must be compatible with the source
                    String incompatible = areCompatibleMetas(videoMeta, constraints.wantVideo, audioMeta, constraints.wantAudio);
                    if (incompatible != null) {
                        DataStream.this.close(incompatible); // For now that's all we can do here - closing this data stream
                        return;
                    }
                    // Every compatible start report notifies the listener and runs the audit
                    // callback, so each restart of the source is reported again.
                    listener.subSourceStarted(videoMeta, audioMeta, new Date());
                    audit.run();
                    LOG.info("RTSP stream %s play started %s %s", name, (videoMeta==null)?"nv":videoMeta.codec, (audioMeta==null)?"na":audioMeta.codec);
                    if (debugTiming != null) {
                        debugTiming.setVideo(videoMeta);
                        debugTiming.setAudio(audioMeta);
                    }
                }
                @Override
                public void videoStreamFrame(RtspFrameMeta frameMeta, ByteBuf frame) {
                    // The last timestamps are kept for playbackEnded, where they are narrowed to
                    // int.
                    lastVideoTimestamp = frameMeta.timestamp;
                    if (debugTiming != null) {
                        debugTiming.addVideoPacket(frameMeta, frame.readableBytes());
                    }
                    listener.videoStreamFrame(frameMeta, frame);
                }
                @Override
                public void audioStreamFrame(RtspFrameMeta frameMeta, ByteBuf frame) {
                    lastAudioTimestamp = frameMeta.timestamp;
                    if (debugTiming != null) {
                        debugTiming.addAudioPacket(frameMeta, frame.readableBytes());
                    }
                    listener.audioStreamFrame(frameMeta, frame);
                }
            }, constraints);
        }
        
		@Override
		public void setListener(RtspDataStreamListener listener) {
		    // The listener is stored before the receiver is registered, because the receiver's
		    // callbacks call it.
		    this.listener = listener;
			RtspAvStreamDataSource.this.src.addStreamReceiver(rxWrapper);
			listener.playbackStarted(null);
		}
		
		@Override
		public void close() {
		    close("closed");
		}
		
		private void close(String reason) {
	        if (closed.compareAndSet(false, true)) {
	            LOG.info("Closing RTSP playback %s: %s", name, reason);
	            if (debugTiming != null) {
	                debugTiming.close();
	            }
	            RtspAvStreamDataSource.this.src.removeStreamReceiver(rxWrapper);
	            // Only the reason "closed" maps to CLOSED; any other reason, such as a metadata
	            // mismatch, maps to ERROR.
	            listener.playbackEnded(StringUtil.areEqual("closed", reason) ? RtspDataStreamEndReason.CLOSED : RtspDataStreamEndReason.ERROR, reason, (int)lastVideoTimestamp, (int)lastAudioTimestamp);
	            // Releases the count taken in play(); the last release kills the whole source.
	            removeDataStream();
	        }
		}

		@Override
		public void requestSync() {
			// Nothing to do
		}
		
        @Override
        public boolean isFlowControlled() {
            return false;
        }
    };
}
