/*
 * Connects one browser WebSocket to a device's live stream, carrying only video or only audio
 * depending on the constructor flag. Opening the socket registers a receiver on the device stream.
 * Each time the stream starts, the receiver checks codec compatibility, builds an adaptor and a
 * new flow control, then sends frame info as JSON text and any codec extra data as binary. Frames
 * then pass through flow control, which calls sendFrame or dropFrame. Client text messages set the
 * frame-rate preference, acknowledge frames and start or stop a back-channel audio stream, whose
 * audio arrives as binary messages. Close, error or a failed send all run shutdown.
 */
package com.albenex.pss.manager.webserver.api.live;

import com.albenex.pss.avstream.AvStreamMetadata;
import com.albenex.pss.avstream.AvStreamReceiver;
import com.albenex.pss.avstream.AvStreamReceiverWrapper;
import com.albenex.pss.avstream.BackChannelAvStream;
import com.albenex.pss.avstream.LiveViewAvStream;
import com.albenex.pss.manager.logic.device.stream.AvStreamConsumerAvailability;
import com.albenex.pss.manager.logic.device.stream.AvStreamConsumerListener;
import com.albenex.pss.manager.logic.device.stream.AvStreamGroupTalkToken;
import com.albenex.pss.manager.logic.device.stream.albenex.StreamCommand;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspAudioStreamMetadata;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspFrameMeta;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspVideoStreamMetadata;
import com.albenex.pss.util.Log;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.apache.commons.lang3.mutable.MutableInt;
import org.eclipse.jetty.websocket.api.Callback;
import org.eclipse.jetty.websocket.api.Session;

public class LiveViewAvStreamWebSocket implements Session.Listener.AutoDemanding {
    private static final Log LOG = Log.makeLog();
    /**
     * Video timestamps are rescaled to this 90 kHz clock before flow control sees them, and it is
     * passed to RtspVideoStreamMetadata when the adaptor metadata is built.
     */
    static final int VIDEO_TIMEBASE = 90000;
    /**
     * Each back-channel binary message starts with a 2-byte little-endian message type and then a
     * 4-byte little-endian timestamp, followed by the audio payload.
     */
    private static final int BACK_CHANNEL_MSG_HEADER_LENGTH = 6;
    
    /**
     * JSON shape of client text messages; absent fields stay null and are ignored, and codec,
     * sampleRate, sampleBits and channels are read only for a back-stream start command.
     */
    public static class LiveViewClientMessageAdto {
        public Boolean wantFrames;
        public Integer ack;
        public String backStreamCommand;
        public String codec;
        public Integer sampleRate;
        public Integer sampleBits;
        public Integer channels;
        public String codecExtraData;
    }
    
    /**
     * UNKNOWN covers every id other than 1 and 2, and onWebSocketBinary ignores such messages.
     */
    private enum LiveViewMessageType {
        UNKNOWN, DATA, FLUSH;
        
        static LiveViewMessageType fromShort(short id) {
            return switch(id) {
            case 1: yield DATA;
            case 2: yield FLUSH;
            default: yield UNKNOWN;
            };
        }
    }

    /**
     * Log label with " video" or " audio" appended; it also names the back-channel stream.
     */
    private String path;
    private final LiveViewAvStreamContext streamContext;

    private Session session;
    /**
     * Client's last frame-rate request; it is reapplied to every new flow control, because each
     * stream start replaces the flow control.
     */
    private boolean wantFrames;
    private boolean video;
    /**
     * Recomputed on every stream start; frames are handed to flow control only while it is true,
     * otherwise they are released at once.
     */
    private boolean compatibleStream;
    private LiveViewPlayerCapabilities capabilities;
    private AvStreamReceiverWrapper streamReceiver;
    /**
     * The wrapper lives for the whole socket, while the flow control inside it is closed and
     * replaced on each stream start.
     */
    private LiveViewFlowControlWrapper flowControl = new LiveViewFlowControlWrapper();
    private LiveViewAuditHandler auditHandler;
    
    /**
     * Clock rate of the current video stream, set in streamStarting and used as the divisor when
     * rescaling timestamps.
     */
    private int videoClock;
    private long lastVideoTimestamp;
    /**
     * Value of lastVideoTimestamp when the current stream started; adding it keeps rescaled
     * timestamps rising across stream restarts, which would otherwise begin again near zero.
     */
    private long videoTimestampOffset;
    /**
     * Captured from flow control when a stream stops and handed to the factory as base timestamps
     * for the next video stream.
     */
    private LiveViewFlowControl.Timestamps lastMseTimestamps = new LiveViewFlowControl.Timestamps(0L, 0L);
    
    private int videoWindowSize;
    private int audioWindowSize;
    private int audioLowerThreshold;
    
    /**
     * Token from the back-channel group, held while this socket's back stream is attached; it is
     * cleared under the object lock by the stream's close callback.
     */
    private AvStreamGroupTalkToken backChannelToken;
    private BackChannelAvStream backChannelStream;
    /**
     * Listener registered with the back-channel group; each compatible stream start replaces it.
     */
    private AvStreamConsumerListener twoWayAudioAvailabilityListener;


    public LiveViewAvStreamWebSocket(
        String path, LiveViewAvStreamContext deviceContext,
        boolean video, LiveViewAvSettings avSettings,
        LiveViewPlayerCapabilities capabilities, LiveViewAuditHandler auditHandler
    ) {
        this.path = path + (video ? " video" : " audio");
        this.streamContext = deviceContext;
        this.video = video;
        this.videoWindowSize = avSettings.videoWindowSize();
        this.audioWindowSize = avSettings.audioWindowSize();
        this.audioLowerThreshold = avSettings.audioLowerThreshold();
        this.capabilities = capabilities;
        this.auditHandler = auditHandler;
    }

    @Override
    public void onWebSocketClose(int statusCode, String reason) {
        LOG.info("%s: web socket close", path);
        shutdown();
    }

    @Override
    public void onWebSocketOpen(final Session session) {
        LOG.info("%s: connect from %s", path, session.getRemoteSocketAddress());
        this.session = session;
        // The receiver asks the device stream for video constraints built from the client's codec
        // string, or for the fixed audio constraints.
        this.streamReceiver = new AvStreamReceiverWrapper(new AvStreamReceiver() {
            @Override
            public void videoStreamFrame(RtspFrameMeta frameMeta, ByteBuf frame) {
                // Rescales to 90 kHz, for example timestamp 2000 on a 1000 Hz clock with offset 0
                // gives 2000 * 90000 / 1000 = 180000; multiplying before dividing keeps sub-tick
                // precision.
                lastVideoTimestamp = frameMeta.timestamp * VIDEO_TIMEBASE /
                    videoClock + videoTimestampOffset;
                // The copied metadata carries the rescaled timestamp, and its release callback
                // releases the original metadata.
                handleFrame(video && compatibleStream, 
                    new RtspFrameMeta(
                        frameMeta.iframe, 
                        lastVideoTimestamp, 
                        frameMeta::release), 
                    frame);
            }
            
            @Override
            public void audioStreamFrame(RtspFrameMeta frameMeta, ByteBuf frame) {
                // Audio frames are forwarded only on an audio socket with a compatible stream.
                handleFrame(
                    !video && compatibleStream, frameMeta, frame);
            }
        
            // Forwarded frames pass to flow control, which later calls sendFrame or dropFrame, and
            // each of those releases the metadata; frames that are not forwarded have their
            // metadata released here.
            private void handleFrame(boolean send, RtspFrameMeta frameMeta, ByteBuf frame) {
                if (send) {
                    flowControl.frameReceived(frameMeta, frame);
                } else {
                    frameMeta.release();
                }
            }
        
            @Override
            public void streamStarting(
                RtspVideoStreamMetadata videoMeta,
                RtspAudioStreamMetadata audioMeta,
                AvStreamMetadata streamMeta) {
                LiveViewAdaptor adaptor = null;
                LiveViewPlayerFrameInfoAdto frameInfo = null;
                
                // Clearing compatibility and closing the old flow control first makes frames that
                // arrive during setup be released rather than sent through the previous stream's
                // flow control.
                compatibleStream = false;
                flowControl.close();
                if (video) {
                    // A video socket requires video metadata; without it the exception leaves this
                    // callback and no adaptor is built.
                    if (videoMeta == null) {
                        throw new IllegalArgumentException("videoMeta is null");
                    }
                    videoClock = videoMeta.clock;
                    
                    //ensure that the current video timestamp is higher than 
                    //the previous video timestamp issued.
                    videoTimestampOffset = lastVideoTimestamp;

                    // Only JPEG and H264 video is accepted; any other codec leaves
                    // compatibleStream false, so every frame of that stream is released.
                    compatibleStream = 
                        videoMeta.codec == Codec.JPEG ||
                        videoMeta.codec == Codec.H264;
                    if (compatibleStream) {
                        auditHandler.liveViewStarted();
                        // lastMseTimestamps holds the timestamps from the previous stream's stop,
                        // or zeros before any stream has stopped.
                        adaptor = LiveViewAdaptorFactory.getAdaptor(
                            new RtspVideoStreamMetadata(videoMeta, VIDEO_TIMEBASE, null),
                            null, 
                            streamMeta,
                            capabilities,
                            lastMseTimestamps);
                        // The adaptor's frame info is extended with the flip, keep-alive and
                        // transform values before it is sent.
                        frameInfo = adaptor.getFrameInfo();
                        frameInfo.hFlip =
                            streamContext.stream().shouldHflip(videoMeta);
                        
                        //only report keep alive while the stream is not showing a bluescreen
                        frameInfo.keepAlive = !streamMeta.bluescreen;
                        frameInfo.transform = streamMeta.transform;
                                                
                        LOG.info("%s: starting stream %sx%s", 
                            path, 
                            videoMeta.getSafeFrameSize().width, videoMeta.getSafeFrameSize().height);
                    } else {
                        LOG.info("%s: ignoring incompatible stream %s",
                            path, videoMeta.codec);
                    }
                } else if (!streamMeta.bluescreen) {
                    // Audio is considered only when the stream is not a bluescreen, otherwise
                    // compatibleStream stays false from the reset above; AAC is limited to two
                    // channels (a 6-channel AAC stream is ignored), while PCM_F32LE takes any
                    // channel count.
                    compatibleStream = 
                        audioMeta != null && 
                            (audioMeta.codec == Codec.PCM_F32LE ||
                            (audioMeta.codec == Codec.AAC && audioMeta.channels <= 2));
                    if (compatibleStream) {
                        // Audio always starts from zero base timestamps; the cast relies on the
                        // factory returning a LiveViewAudioAdaptor for AAC and PCM_F32LE.
                        adaptor = LiveViewAdaptorFactory.getAdaptor(
                            null,
                            audioMeta,
                            streamMeta,
                            capabilities,
                            new LiveViewFlowControl.Timestamps(0L, 0L));
                        ((LiveViewAudioAdaptor) adaptor).setLowerThreshold(audioLowerThreshold);
                        frameInfo = adaptor.getFrameInfo();
                        // Any channel count other than 1 is logged as stereo.
                        LOG.info("%s: starting stream %sHz %s",
                            path,
                            audioMeta.sampleRate,
                            audioMeta.channels == 1 ? "mono" : "stereo");
                    } else {
                        if (audioMeta == null) {
                            LOG.info("%s: ignoring incompatible audio stream null", path);
                        } else {
                            LOG.info(
                                "%s: ignoring incompatible audio stream %s@%s %s", 
                                path, 
                                audioMeta.codec,
                                audioMeta.sampleRate,
                                audioMeta.channels == 1 ? "mono" : "stereo");
                        }
                    }
                }
                if (compatibleStream) {
                    // The window size depends on the socket's kind, and sendFrame and dropFrame
                    // become the flow control's outputs.
                    LiveViewFlowControl newFlowControl = 
                        adaptor.createFlowControl(
                            video ? videoWindowSize : audioWindowSize,
                            LiveViewAvStreamWebSocket.this::sendFrame,
                            LiveViewAvStreamWebSocket.this::dropFrame,
                            streamContext.stream());
                    flowControl.setFlowControl(newFlowControl);
                    // The new flow control is given the client's current frame-rate preference so
                    // that an earlier request still holds after a restart.
                    flowControl.setFullFrameRate(wantFrames);
                    // Frame info is queued before the extra data, so the client receives the
                    // stream description first.
                    sendFrameInfo(frameInfo);
                    sendExtraData(adaptor.getExtraData());
                    
                    // Each compatible stream start replaces the availability listener added by
                    // the previous start, so shutdown removes the only one registered.
                    if (streamContext.backChannelGroup() != null) {
                        if (twoWayAudioAvailabilityListener != null) {
                            streamContext.backChannelGroup().
                                removeAvailabilityListener(twoWayAudioAvailabilityListener);
                        }
                        // When two-way audio becomes anything other than available, a held token
                        // is released; every change is then forwarded to the client.
                        twoWayAudioAvailabilityListener = newAvailability -> {
                            if (backChannelToken != null &&
                                newAvailability != AvStreamConsumerAvailability.AVAILABLE) {
                                backChannelToken.release();
                            }
                            fireNewAvailabilityUpTheWebSocket(newAvailability);
                        };
                        
                        streamContext.backChannelGroup().
                            addAvailabilityListener(twoWayAudioAvailabilityListener);
                        // Sends the current availability at once, so the client does not wait for
                        // the next change.
                        fireNewAvailabilityUpTheWebSocket(
                            streamContext.backChannelGroup().getAvailability());
                    }
                }
            }
        
            @Override
            public void streamStopped(String error) {
                LOG.info("%s: stream stopped", path);
                
                // A null result keeps the earlier timestamps for the next stream start.
                LiveViewFlowControl.Timestamps timestamps = flowControl.getLastTimestamps();
                if (timestamps != null) {
                    lastMseTimestamps = timestamps;
                }
            }
        }, video ? LiveViewAvStream.constraintsForVideo(
                capabilities.clientCodecString) : LiveViewAvStream.AUDIO_STREAM_CONSTRAINTS
        );
        
        // Registered after the session is stored, so frames delivered from now on can be written
        // to it.
        streamContext.stream().addStreamReceiver(streamReceiver);
    }

    @Override
    public void onWebSocketError(Throwable error) {
        LOG.error(error, "%s: web socket error", path);
        shutdown();
    }
    
    /**
     * Receiver and session are nulled after cleanup, so later calls, such as close after a failed
     * send, skip those steps; the receiver is detached first so that no new frames enter flow
     * control while the socket closes.
     */
    private void shutdown() {
        if (streamReceiver != null) {
            streamContext.stream().removeStreamReceiver(streamReceiver);
            streamReceiver = null;
        }
        
        if (session != null) {
            try {
                session.close();
            } catch (Exception e) {
                LOG.error(e, "%s: error closing session", path);
            }
            session = null;
        }
        
        shutdownBackStream();
        
        if (streamContext.backChannelGroup() != null) {
            streamContext.backChannelGroup().
                removeAvailabilityListener(twoWayAudioAvailabilityListener);
        }
        
        flowControl.close();
    }
    
    private void createBackStream(
        Codec codec, int sampleRate, int sampleBits, int channels) {
        
        // The stream's close callback releases and clears the token under the object lock, the
        // same lock shutdownBackStream and back-stream start use.
        var newBackChannelStream = new BackChannelAvStream(
            streamContext.executor(), streamContext.codecManager(),
            path + "-backchannel",
            () -> {
                synchronized(LiveViewAvStreamWebSocket.this) {
                    if (backChannelToken != null) {
                        backChannelToken.release();
                        backChannelToken = null;
                    }
                }
            }
        );
        
        backChannelToken = streamContext.backChannelGroup().
            attachStream(newBackChannelStream);
        // A null token means the group refused the attach; the new stream is then not kept, and
        // backChannelStream stays unchanged.
        if (backChannelToken == null) {
            LOG.warn("failed to attach to back channel stream");
            auditHandler.twoWayAudioFailed("unavailable");
        } else {
            backChannelStream = newBackChannelStream;
            // The client's audio format is passed on before any audio buffer can reach the stream,
            // since binary messages are ignored until backChannelStream is set.
            backChannelStream.metadataReceived(codec, sampleRate, sampleBits, channels);
            auditHandler.twoWayAudioStarted();
        }
    }
    
    private void shutdownBackStream() {
        // Under the object lock, so stopping does not interleave with a start in
        // handleBackStreamCommand or with the token release in the stream's close callback.
        synchronized (LiveViewAvStreamWebSocket.this) {
            if (backChannelStream != null) {
                backChannelStream.close();
                backChannelStream = null;
                
                auditHandler.twoWayAudioStopped();
            }
        }
    }

    private static final boolean BACKCHANNELAUDIODEBUG = false;
    @Override
    public void onWebSocketBinary(ByteBuffer buffer, Callback callback) {
        // For example, header bytes 01 00 10 27 00 00 give type DATA and timestamp 10000, and the
        // remaining len - 6 bytes are the audio.
        int len = buffer.remaining();
        // Read once into a local so that a concurrent shutdown clearing the field does not change
        // the stream used for this message.
        BackChannelAvStream activeBackChannelStream = backChannelStream;
        if (activeBackChannelStream != null) {
            var header = buffer.slice(0, BACK_CHANNEL_MSG_HEADER_LENGTH).order(ByteOrder.LITTLE_ENDIAN);
            
            var type = LiveViewMessageType.fromShort(header.getShort());
            int timestamp = header.getInt();
            if (type == LiveViewMessageType.DATA) {
                // The payload is copied, so it stays valid after Jetty's buffer is reclaimed.
                ByteBuf buf =Unpooled.copiedBuffer(buffer.slice(
                    BACK_CHANNEL_MSG_HEADER_LENGTH, len - BACK_CHANNEL_MSG_HEADER_LENGTH));
                activeBackChannelStream.audioBufferReceived(timestamp, buf);
            } else if (type == LiveViewMessageType.FLUSH) {
                // A FLUSH is passed to the stream as a null buffer with its timestamp.
                activeBackChannelStream.audioBufferReceived(timestamp, null);
            }
        }
        // The callback is completed in every case, including when no back stream is active or the
        // type is unknown.
        callback.succeed();
    }

    @Override
    public void onWebSocketText(String message) {
        // A message that parses to null is skipped; each field acts only when present.
        LiveViewClientMessageAdto msg = MetadataGsonBuilder.createSimpleGson().fromJson(
            message,
            LiveViewClientMessageAdto.class);
        if (msg != null) {
            // Flow control is told only when the requested frame rate actually changes.
            if (msg.wantFrames != null &&
                msg.wantFrames != wantFrames) {
                wantFrames = msg.wantFrames;
                flowControl.setFullFrameRate(wantFrames);
            }
            if (msg.ack != null) {
                flowControl.ack(msg.ack);
            }
            if (msg.backStreamCommand != null) {
                handleBackStreamCommand(msg);
            }
        }
    }
    
    private void handleBackStreamCommand(LiveViewClientMessageAdto msg) {
        // A start while a back stream is active shuts the old one down and audits a failure, then
        // still tries to start the new one under the same lock.
        if (msg.backStreamCommand.equals(StreamCommand.BACKSTART.getCommandString())) {
            synchronized(this) {
                if (backChannelStream != null) {
                    LOG.warn("%s: backstream already started", path);
                    shutdownBackStream();
                    auditHandler.twoWayAudioFailed("in use");
                }
                
                // An unrecognised codec name leaves no back stream running and audits the name the
                // client sent.
                Codec codec = Codec.forName(msg.codec);
                if (codec == null) {
                    LOG.error("%s: unable to start backstream - unknown codec %s", 
                        path, msg.codec);
                    auditHandler.twoWayAudioFailed("unknown codec '" + msg.codec + "'");
                } else {
                    // The format fields are unboxed here, so a start command must include
                    // sampleRate, sampleBits and channels.
                    createBackStream(codec, msg.sampleRate, msg.sampleBits, msg.channels);
                }
            }
        } else if(msg.backStreamCommand.equals(StreamCommand.BACKSTOP.getCommandString())) {
            // Stop is handled outside the lock; shutdownBackStream takes the lock itself.
            if (backChannelStream == null) {
                LOG.warn("%s: backstream already stopped", path);
            } else {
                LOG.info("%s: backstream stop command received from browser", path);
                shutdownBackStream();
            }
        } else {
            LOG.warn("%s: unknown backstream command '%s' received ",
                path, msg.backStreamCommand);
        }
    }

    /**
     * The frame and its metadata are released after the write either succeeds or fails, and a
     * failed write shuts the whole socket down.
     */
    private void sendFrame(RtspFrameMeta frameMeta, ByteBuf frame) {
        sendBytes(frame, new Callback() {
            @Override
            public void succeed() {
                frame.release();
                frameMeta.release();
            }

            @Override
            public void fail(Throwable cause) {
                LOG.warn("%s: failed to send frame (%s)", path, cause);
                frame.release();
                frameMeta.release();
                shutdown();
            }
        });
    }
    
    /**
     * Called by flow control for discarded frames; only the metadata is released here.
     */
    private void dropFrame(RtspFrameMeta frameMeta) {
        frameMeta.release();
    }

    /**
     * Without a session the callback fails at once with IOException, which in sendFrame and
     * sendExtraData releases the buffers and runs shutdown.
     */
    private void sendBytes(ByteBuf bytes, Callback cb) {
        Session remoteWs = session;
        if (remoteWs == null) {
            cb.fail(new IOException("session closed"));
        } else {
            // send each buffer as a partial message and succeed once all have been sent
            ByteBuffer[] buffers = bytes.nioBuffers();
            // Counts outstanding parts; for example a buffer made of three NIO buffers succeeds
            // only after the third part's write completes, and only the last part is marked final.
            MutableInt pending = new MutableInt(buffers.length);
            Callback callback = Callback.from(
                () -> {
                    if (pending.decrementAndGet() == 0) {
                        cb.succeed();
                    }
                },
                cb::fail
            );
            for (int i = 0; i < buffers.length; ++i) {
                remoteWs.sendPartialBinary(
                    buffers[i], i == buffers.length - 1, callback);
            }
        }
    }
    
    /**
     * Frame info is skipped when the session is gone, and a send failure is only logged, without
     * shutting down.
     */
    private void sendFrameInfo(LiveViewPlayerFrameInfoAdto frameInfo) {
        Session remoteWs = session;
        if (remoteWs != null) {
            Callback callback = Callback.from(
                () -> { },
                (throwable) -> LOG.warn("%s: failed to send frame info (%s)", path, throwable));
            String frameInfoJson = MetadataGsonBuilder.createSimpleGson().toJson(frameInfo);
            remoteWs.sendText(frameInfoJson, callback);
            LOG.info("%s: Stream started frame info %s", path, frameInfoJson);
        }
    }

    private void sendExtraData(ByteBuf extraData) {
        // Adaptors may return null extra data; when present it is released after the write either
        // succeeds or fails.
        if (extraData != null) {
            sendBytes(extraData, new Callback() {
                @Override
                public void succeed() {
                    extraData.release();
                }
                
                @Override
                public void fail(Throwable cause) {
                    LOG.warn("%s: failed to send extra data (%s)", path, cause);
                    extraData.release();
                    shutdown();
                }
            });
        }
    }
    
    /**
     * The frame info carries only the two-way audio state; its other fields keep their default
     * values.
     */
    private void fireNewAvailabilityUpTheWebSocket(AvStreamConsumerAvailability availability) {
        LiveViewPlayerFrameInfoAdto frameInfo = new LiveViewPlayerFrameInfoAdto();
        frameInfo.twoWayAudioState = availability;
        
        sendFrameInfo(frameInfo);
    }
}
