package com.albenex.pss.manager.webserver.rtsp;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.HttpMessage;
import io.netty.handler.codec.http.LastHttpContent;
import io.netty.handler.codec.rtsp.RtspDecoder;

import java.util.List;
import java.util.function.BiConsumer;

/**
 * RTSP decoder that also copes with RTP/RTCP packets interleaved in the connection (RFC 2326
 * section 10.12: '$', channel, 16-bit length, data). Between RTSP messages such a packet is taken
 * off the stream before the RTSP decoder sees it and handed with its channel to the receiver given
 * (a client reading the media), or dropped when there is none (the server has no use for what
 * clients send this way: receiver reports). The receiver does not keep the buffer.
 */
public class RtspDecoderWithInterleave extends RtspDecoder {
    private static final int INTERLEAVED_HEADER = 4;

    private final BiConsumer<Integer, ByteBuf> interleavedReceiver;
    private boolean inMessage;

    public RtspDecoderWithInterleave() {
        this(null);
    }

    public RtspDecoderWithInterleave(BiConsumer<Integer, ByteBuf> interleavedReceiver) {
        this.interleavedReceiver = interleavedReceiver;
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf buffer, List<Object> out) throws Exception {
        if (!inMessage && buffer.isReadable() && buffer.getByte(buffer.readerIndex()) == '$') {
            if (buffer.readableBytes() < INTERLEAVED_HEADER) {
                return;
            }
            int length = buffer.getUnsignedShort(buffer.readerIndex() + 2);
            if (buffer.readableBytes() < INTERLEAVED_HEADER + length) {
                return;
            }
            if (interleavedReceiver != null) {
                interleavedReceiver.accept((int) buffer.getUnsignedByte(buffer.readerIndex() + 1),
                    buffer.slice(buffer.readerIndex() + INTERLEAVED_HEADER, length));
            }
            buffer.skipBytes(INTERLEAVED_HEADER + length);
            return;
        }
        int before = out.size();
        super.decode(ctx, buffer, out);
        for (int i = before; i < out.size(); i++) {
            Object o = out.get(i);
            if (o instanceof HttpMessage) {
                inMessage = true;
            }
            if (o instanceof LastHttpContent) {
                inMessage = false;
            }
        }
    }
}
