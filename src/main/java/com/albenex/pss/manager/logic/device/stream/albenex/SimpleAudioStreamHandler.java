/*
 * Passes each audio frame on unchanged as a Netty buffer and flags every frame as an I-frame.
 * Releasing the frame is left to the consumer.
 */
package com.albenex.pss.manager.logic.device.stream.albenex;

import com.albenex.pss.manager.webserver.rtsp.datasource.RtspFrameMeta;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.nio.ByteBuffer;
import java.util.function.BiConsumer;

class SimpleAudioStreamHandler extends StreamDataHandler {
   private final BiConsumer<RtspFrameMeta, ByteBuf> frameConsumer;

   public SimpleAudioStreamHandler(BiConsumer<RtspFrameMeta, ByteBuf> frameConsumer) {
      this.frameConsumer = frameConsumer;
   }

   @Override
   protected void handleFrame(long timestamp,
                              ByteBuffer data,
                              RtspFrameReleaseCallback frameReleaseCallback) {
      RtspFrameMeta meta = new RtspFrameMeta(true, // iframe
                                             timestamp,
                                             frameReleaseCallback::succeed);
      // The wrapper shares the ByteBuffer's remaining bytes without copying them.
      frameConsumer.accept(meta, Unpooled.wrappedBuffer(data));
   }
}
