/*
 * Reads a one-byte transform ordinal from each metadata frame and keeps the newest metadata. The
 * listener is told only when the transform differs from the previous one. The frame is released at
 * once because nothing is passed on.
 */
package com.albenex.pss.manager.logic.device.stream.albenex;

import com.albenex.pss.avstream.AvStreamMetadata;
import com.albenex.pss.manager.model.SimpleTransformMatrix;

import java.nio.ByteBuffer;
import java.util.function.Consumer;

class MetadataStreamHandler extends StreamDataHandler {
   private final Consumer<AvStreamMetadata> onMetadataChanged;
   private AvStreamMetadata streamMeta;

   MetadataStreamHandler(Consumer<AvStreamMetadata> onMetadataChanged) {
      this.onMetadataChanged = onMetadataChanged;
      // Starts from the identity transform, so a first frame that carries IDENT sends no
      // notification.
      this.streamMeta = new AvStreamMetadata(false, SimpleTransformMatrix.IDENT);
   }

   @Override
   protected void handleFrame(long timestamp,
                              ByteBuffer data,
                              RtspFrameReleaseCallback frameReleaseCallback) {
      // Consumes exactly one byte of the payload and ignores any bytes after it.
      SimpleTransformMatrix transform = SimpleTransformMatrix.fromOrdinal(data.get());
      boolean metadataChanged = streamMeta.transform != transform;
      streamMeta = new AvStreamMetadata(false, transform);
      if (metadataChanged) {
         onMetadataChanged.accept(streamMeta);
      }
      frameReleaseCallback.succeed();
   }
}
