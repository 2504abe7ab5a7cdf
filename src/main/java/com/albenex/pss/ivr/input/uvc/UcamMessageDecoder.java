/*
 * Turns one complete frame, already cut out by the length-based frame decoder, into a UcamMessage.
 */
package com.albenex.pss.ivr.input.uvc;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.util.List;

public class UcamMessageDecoder extends ByteToMessageDecoder {

    /*
     * short: type, short: stream id (0: h264, 1: jpeg), int: payload length, long: timestamp, then the payload
     */
    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {
        UcamMessage message = new UcamMessage();
        message.type = in.readShort();
        message.streamId = in.readShort();
        message.length = in.readInt();
        message.timestamp = in.readLong();
        // The retain keeps the payload alive after the decoder releases the frame buffer; the
        // stream that receives it releases it.
        message.data = in.slice().retain();
        // Marking the whole frame as read stops ByteToMessageDecoder from calling decode again on
        // the payload bytes that follow the header.
        in.readerIndex(in.writerIndex());
        out.add(message);
        
    }

}
