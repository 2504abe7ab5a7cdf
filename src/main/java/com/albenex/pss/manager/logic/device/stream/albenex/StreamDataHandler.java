/*
 * Parses the 8-byte big-endian header of each media packet and widens its 32-bit timestamp into a
 * running 64-bit value. The payload is then handed to a subclass together with a callback that
 * completes the websocket message.
 */
package com.albenex.pss.manager.logic.device.stream.albenex;

import com.albenex.pss.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.eclipse.jetty.websocket.api.Callback;

abstract class StreamDataHandler {
   private static final Log LOG = Log.makeLog();

   long baseTimestamp;
   int lastTimestamp;

   private long computeTimestamp(int packetTimestamp) {
      // A drop from above 10000000 to below -100000000 counts as a 32-bit wrap, and 2^32 is added
      // to the base. For example, 2147483000 followed by -2147483000 gives a base of 4294967296
      // and a result of 2147484296.
      if (packetTimestamp < -100000000 && lastTimestamp > 10000000) {
         baseTimestamp += (1L << 32);
      }
      lastTimestamp = packetTimestamp;
      return baseTimestamp + packetTimestamp;
   }

   public void handleMediaPacket(ByteBuffer msg, Callback callback) {
      // A packet too short for the header is completed and dropped without reaching the subclass.
      if (msg.remaining() < 8) {
         LOG.warn("WsListener: short media packet (%s)", msg.remaining() + 4);
         callback.succeed();
         return;
      }
      msg.order(ByteOrder.BIG_ENDIAN);

      long timestamp = computeTimestamp(msg.getInt());
      // Skip the second header field.
      msg.getInt();

      // The position now sits past the header, so the subclass sees only the payload.
      handleFrame(timestamp, msg, new RtspFrameReleaseCallback(callback::succeed));
   }

   protected abstract void handleFrame(long timestamp,
                                       ByteBuffer data,
                                       RtspFrameReleaseCallback frameReleaseCallback);
}
