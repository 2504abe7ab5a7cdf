/*
 * Live-view stream layered over a managed source stream, forwarding parameters, start, close and
 * receivers to the source. On connect, an inner listener subscribes to the source, copies its
 * stream metadata into this stream and keeps a retained copy of the latest I-frame.
 * addStreamReceiver uses that copy to give a new video receiver one frame at once, through this
 * stream's own receiver list, before attaching it to the source.
 */
package com.albenex.pss.ivr.input;

import com.albenex.pss.avstream.AvStream;
import com.albenex.pss.avstream.AvStreamConstraints;
import com.albenex.pss.avstream.AvStreamMetadata;
import com.albenex.pss.avstream.AvStreamReceiver;
import com.albenex.pss.avstream.AvStreamReceiverWrapper;
import com.albenex.pss.avstream.BaseSourceAvStream;
import com.albenex.pss.avstream.LiveViewAvStream;
import com.albenex.pss.avstream.ManagedAvStream;
import com.albenex.pss.avstream.StreamLatencyParams;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspAudioStreamMetadata;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspFrameMeta;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspVideoStreamMetadata;
import com.albenex.pss.mediaserver.codec.CodecManager;

import io.netty.buffer.ByteBuf;

import java.util.concurrent.ScheduledExecutorService;

public class IvrLiveViewAvStream extends BaseSourceAvStream implements LiveViewAvStream {
    private final ManagedAvStream src;

    /**
     * Guards only the listener swap in stopIfRequired.
     */
    private final Object mutex = new Object();

    private MyStreamListener streamListener;

    private boolean hflip;

    /**
     * Latest I-frame seen from the source, holding one retained reference owned by this stream and
     * guarded by lastFrameMutex.
     */
    private ByteBuf lastFrame;
    private Object lastFrameMutex = new Object();
    /**
     * Serializes the add, send, report and remove sequence in addStreamReceiver.
     */
    private Object sendFakeFrameMutex = new Object();
    private int maxFps = 31;
    private int maxThumbnailFps = 31;
    private boolean iframeOnlyThumbnails;

    public IvrLiveViewAvStream(ManagedAvStream src, ScheduledExecutorService executor, CodecManager codecManager, String name) {
        super(executor, codecManager, name, null);

        this.src = src;
    }

    @Override
    public AvStream getSrc() {
        return src;
    }

    @Override
    public void setParameters(boolean keepConnected, Boolean audio, Boolean video, StreamLatencyParams latency) {
        super.setParameters(keepConnected, audio, video, latency);
        src.setParameters(keepConnected, audio, video, latency);
    }

    public void setFallbackJpeg(byte[] fallbackJpeg) {
    }

    public void setHflip(boolean hflip) {
        this.hflip = hflip;
    }

    public void setMaxThumbnailFps(int maxThumbnailFps) {
        this.maxThumbnailFps = maxThumbnailFps;
    }

    @Override
    public int getMaxThumbnailFps() {
        return maxThumbnailFps;
    }

    public void setMaxFps(int maxFps) {
        this.maxFps = maxFps;
        // Keeps the thumbnail rate no higher than the frame rate: thumbnails at 31 followed by
        // setMaxFps(15) give 15 for both.
        this.maxThumbnailFps = Math.min(this.maxThumbnailFps, maxFps);
    }

    @Override
    public int getMaxFps() {
        return maxFps;
    }

    @Override
    public boolean getIframeOnlyThumbnails() {
        return iframeOnlyThumbnails;
    }

    public void setIframeOnlyThumbnails(boolean iframeOnlyThumbnails) {
        this.iframeOnlyThumbnails = iframeOnlyThumbnails;
    }

    @Override
    public boolean shouldHflip(RtspVideoStreamMetadata meta) {
        return hflip;
    }

    @Override
    protected boolean isStreamAvailable() {
        // True once the listener's streamStarting has delivered either kind of metadata.
        return videoMeta != null || audioMeta != null;
    }

    @Override
    protected boolean canSendEarlyMeta() {
        return false;
    }

    @Override
    public void close() {
        src.close();
    }

    @Override
    public void start() {
        src.start();

        super.start();
    }

    @Override
    public void addStreamReceiver(AvStreamReceiverWrapper listenerWrapper) {
        ByteBuf frameToSend = null;

        AvStreamConstraints constraints = listenerWrapper.getStreamConstraints();
        synchronized (lastFrameMutex) {
            if (lastFrame != null) {
                if (constraints.wantVideo && constraints.isVideoAcceptable(videoMeta, streamMeta)) {
                    // Retained under the lock, so that close or a newer I-frame cannot free the
                    // buffer before it is sent; the meta below carries the matching release.
                    frameToSend = lastFrame.retain();
                }
            }
        }

        if (frameToSend != null) {
            synchronized (sendFakeFrameMutex) {
                // The receiver is added only long enough to receive the cached frame with
                // timestamp 0 and an end-of-stream report, then removed, so that its live frames
                // come from the source alone.
                super.addStreamReceiver(listenerWrapper);
                outputVideoFrame(new RtspFrameMeta(true, 0, frameToSend::release), frameToSend, true);
                reportStreamGone("send-last-frame");
                super.removeStreamReceiver(listenerWrapper);
            }
        }

        // Every receiver is attached to the source, whether or not it got a cached frame.
        src.addStreamReceiver(listenerWrapper);
    }

    @Override
    public void removeStreamReceiver(AvStreamReceiverWrapper listenerWrapper) {
        src.removeStreamReceiver(listenerWrapper);
    }

    @Override
    protected void connect() {
        // One listener per connection; stopIfRequired nulls it so that the next connect subscribes
        // anew.
        if (streamListener == null) {
            streamListener = new MyStreamListener();
            src.addStreamReceiver(streamListener.wrapper);
        }
    }

    @Override
    protected void stopIfRequired() {
        synchronized (mutex) {
            if (streamListener != null) {
                src.removeStreamReceiver(streamListener.wrapper);
                // Closing releases the cached frame, so a receiver added after a stop gets no
                // stale frame.
                streamListener.close();
                streamListener = null;
            }
        }
    }

    @Override
    protected void receiveTimeout(int secsElapsed) {
    }

    /**
     * Listens to the source for this stream's own use: it keeps metadata and I-frames and drops
     * audio.
     */
    private class MyStreamListener implements AvStreamReceiver {
        private boolean closed;

        AvStreamReceiverWrapper wrapper = new AvStreamReceiverWrapper(this, null);

        MyStreamListener() {
        }

        /**
         * After this, streamStarting and videoStreamFrame ignore their input.
         */
        public void close() {
            closed = true;
            synchronized (lastFrameMutex) {
                if (lastFrame != null) {
                    lastFrame.release();
                    lastFrame = null;
                }
            }
        }

        @Override
        public void streamStarting(RtspVideoStreamMetadata videoMeta, RtspAudioStreamMetadata audioMeta, AvStreamMetadata streamMeta) {
            if (closed) {
                return;
            }

            IvrLiveViewAvStream.this.videoMeta = videoMeta;
            IvrLiveViewAvStream.this.audioMeta = audioMeta;
            IvrLiveViewAvStream.this.streamMeta = streamMeta;
        }

        @Override
        public void streamStopped(String error) {
        }

        @Override
        public void audioStreamFrame(RtspFrameMeta frameMeta, ByteBuf frame) {
            // Audio is not kept; only its meta is released.
            frameMeta.release();
        }

        @Override
        public void videoStreamFrame(RtspFrameMeta frameMeta, ByteBuf frame) {
            synchronized (lastFrameMutex) {
                // Only I-frames are cached, since a receiver can decode one on its own; the
                // previous copy is released before the new one is retained.
                if (frameMeta.iframe && !closed) {
                    if (IvrLiveViewAvStream.this.lastFrame != null) {
                        IvrLiveViewAvStream.this.lastFrame.release();
                    }

                    IvrLiveViewAvStream.this.lastFrame = frame.retain();
                }
            }

            // The meta is released for every frame, cached or not.
            frameMeta.release();
        }
    }

}
