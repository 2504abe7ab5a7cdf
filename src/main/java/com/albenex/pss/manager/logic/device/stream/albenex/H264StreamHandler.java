/*
 * Turns one H.264 frame into a length-coded Netty buffer plus an I-frame flag, then hands both to
 * the frame consumer. ANNEXB input is split on start codes. Any other framing except LENGTH is
 * treated as a single NAL unit. LENGTH input is wrapped as-is and checked for an I-frame directly.
 */
package com.albenex.pss.manager.logic.device.stream.albenex;

import com.albenex.pss.manager.webserver.rtsp.datasource.RtspFrameMeta;
import com.albenex.pss.util.h264.H264Util;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BiConsumer;

class H264StreamHandler extends StreamDataHandler {
   private final BiConsumer<RtspFrameMeta, ByteBuf> frameConsumer;
   private final AlbenexStreamPassiveAvStream.H264Framing framing;

   H264StreamHandler(BiConsumer<RtspFrameMeta, ByteBuf> frameConsumer,
                     AlbenexStreamPassiveAvStream.H264Framing framing) {
      this.frameConsumer = frameConsumer;
      this.framing = framing;
   }

   @Override
   protected void handleFrame(long timestamp,
                              ByteBuffer data,
                              RtspFrameReleaseCallback frameReleaseCallback) {
      boolean iframe;
      ByteBuf nalData;
      if (framing != AlbenexStreamPassiveAvStream.H264Framing.LENGTH) {
         List<ByteBuffer> nals;
         if (framing == AlbenexStreamPassiveAvStream.H264Framing.ANNEXB) {
            nals = H264Util.parseAnnexBNalUnits(data);
         } else {
            // Wraps the whole payload as one NAL unit in a mutable list.
            nals = new ArrayList<>(Collections.singletonList(data));
         }

         iframe = false;
         for (ByteBuffer nal : nals) {
            // The low five bits of a NAL header are its unit type. Type 5 is an IDR slice, so one
            // such unit makes the whole frame an I-frame; for example, a header byte of 0x65 gives
            // type 5.
            int type = nal.get(nal.position()) & 0x1F;
            if (type == 5) {
               iframe = true;
               break;
            }
         }
         nalData = H264Util.toLengthCodedBuffer(nals);
      } else {
         nalData = Unpooled.wrappedBuffer(data);
         iframe = H264Util.isIframe(nalData);
      }
      // Releasing the source frame is left to whoever finishes with the meta.
      RtspFrameMeta meta = new RtspFrameMeta(iframe,
                                             timestamp,
                                             frameReleaseCallback::succeed);
      frameConsumer.accept(meta, nalData);
   }
}
