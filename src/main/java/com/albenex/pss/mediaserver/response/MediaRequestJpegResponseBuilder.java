/*
 * Serves one frame as a JPEG image. Passthrough of the source is allowed only when
 * PassthroughHelper approves it. With no content, the response becomes a 404 error.
 */
package com.albenex.pss.mediaserver.response;

import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.mediaserver.codec.VideoCodecValues;
import com.albenex.pss.mediaserver.metadata.MetadataOverlay;
import com.albenex.pss.mediaserver.video.VideoStreamMetadata;

import java.io.IOException;
import java.nio.ByteBuffer;

public class MediaRequestJpegResponseBuilder extends MediaRequestBaseResponseBuilder {
  @Override
  protected void writeHttpHeader() {
    raw.setHeader(200, "image/jpeg", null, MediaRequestRawResponse.GzipType.NONE, null, null, false);
  }

  @Override
  public Codec getVideoCodec() {
    return Codec.JPEG;
  }

  @Override
  public boolean isSingleFrameOnly() {
    // Only one frame is requested, so writeContentFrame writes at most the single image body.
    return true;
  }

  @Override
  public boolean allowVideoPassthrough(VideoStreamMetadata videoMetadata, VideoCodecValues vcv) {
    return PassthroughHelper.isJpegSuitableForPassthrough(videoMetadata, vcv);
  }

  @Override
  protected boolean writeNoContentHttpHeader(boolean eof) {
    // Returning true after setError replaces the empty response with the 404.
    setError(404, "No image available");
    return true;
  }

  @Override
  protected void writeContentFrame(double timestamp, boolean isAudio, ByteBuffer frameData, MetadataOverlay metadataOverlay) throws IOException {
    // The frame bytes are already JPEG, so they are written unchanged.
    raw.writeBuffer(frameData);
  }
}
