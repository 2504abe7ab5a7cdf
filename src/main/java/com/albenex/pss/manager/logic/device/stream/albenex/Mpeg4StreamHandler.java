/*
 * Hands each MPEG-4 Part 2 frame to the consumer without changing it, wrapped as a Netty buffer
 * and tagged with its I-frame flag and timestamp.
 */
package com.albenex.pss.manager.logic.device.stream.albenex;

import com.albenex.pss.manager.webserver.rtsp.codec.RtspMpeg4Part2Codec;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspFrameMeta;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.nio.ByteBuffer;
import java.util.function.BiConsumer;

class Mpeg4StreamHandler extends StreamDataHandler {
   private final BiConsumer<RtspFrameMeta, ByteBuf> frameConsumer;

   Mpeg4StreamHandler(BiConsumer<RtspFrameMeta, ByteBuf> frameConsumer) {
      this.frameConsumer = frameConsumer;
   }

   @Override
   protected void handleFrame(long timestamp,
                              ByteBuffer data,
                              RtspFrameReleaseCallback frameReleaseCallback) {
      // The wrapper shares the incoming bytes rather than copying them, so the source must stay
      // untouched until the release callback runs.
      ByteBuf data2 = Unpooled.wrappedBuffer(data);
      boolean iframe = RtspMpeg4Part2Codec.isIframe(data2);
      // Releasing the source frame is left to the consumer through the meta.
      RtspFrameMeta frameMeta = new RtspFrameMeta(iframe,
                                                  timestamp,
                                                  frameReleaseCallback::succeed);
      frameConsumer.accept(frameMeta, data2);
   }
}
