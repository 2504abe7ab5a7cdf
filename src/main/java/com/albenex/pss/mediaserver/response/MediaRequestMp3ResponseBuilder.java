/*
 * Streams MP3 audio by writing each encoded frame straight to the response. Silent audio is
 * requested when the source has none. An empty result still produces a short valid MP3 stream.
 */
package com.albenex.pss.mediaserver.response;

import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.mediaserver.codec.ShortestValidAudioFile;
import com.albenex.pss.mediaserver.metadata.MetadataOverlay;

import java.io.IOException;
import java.nio.ByteBuffer;

public class MediaRequestMp3ResponseBuilder extends MediaRequestBaseResponseBuilder {
  @Override
  public Codec getAudioCodec() {
    return Codec.MP3;
  }

  @Override
  public boolean createSilentAudioIfNoAudio() {
    // Returning true asks for silence in place of missing audio, so a source with no audio can
    // still produce frames.
    return true;
  }

  @Override
  protected void writeHttpHeader() {
    raw.setHeader(200, "audio/mpeg", null, MediaRequestRawResponse.GzipType.NONE, null, null, false);
  }

  @Override
  protected void writeContentTail(boolean contentEmpty, double lastFrameTimeIncluded, boolean ignoredBof, boolean ignoredEof) {
    // An empty response still gets a short valid MP3 stream, written twice.
    if (contentEmpty) {
      for (int i = 0; i < 2; ++i) {
        raw.writeBuffer(ByteBuffer.wrap(ShortestValidAudioFile.MP3_DATA));
      }
    }
  }

  @Override
  protected void writeContentFrame(double timestamp, boolean isAudio, ByteBuffer frameData, MetadataOverlay metadataOverlay) throws IOException {
    // Frames arrive already encoded as MP3 and are concatenated into the body with no container.
    raw.writeBuffer(frameData);
  }
}
