package com.albenex.pss.manager.webserver.api.live;

import com.albenex.pss.avstream.LiveViewAvStream;
import com.albenex.pss.manager.logic.device.stream.AvStreamBackChannelGroup;
import com.albenex.pss.mediaserver.codec.CodecManager;

import java.util.concurrent.ScheduledExecutorService;

/**
 * What a live view web socket needs from where its stream comes from: the stream itself and, for
 * a device's audio, the back channel group that carries the browser's audio to the device, with
 * the executor and codec manager the back channel stream runs on. Streams without a back channel
 * (video, operator streams) leave the other three null.
 */
public record LiveViewAvStreamContext(ScheduledExecutorService executor, CodecManager codecManager,
        LiveViewAvStream stream, AvStreamBackChannelGroup backChannelGroup) {
}
