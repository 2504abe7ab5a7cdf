/*
 * Answers with JSON listing frame timestamps measured from clip start, shaped as
 * {"frameTimes":[...]} with optional "bof" and "eof" flags. No decoded frames are requested.
 * Instead, the previewer's receiveFrame callback feeds each frame time through writeFrame with
 * null data, and writeContentFrame appends the timestamp. The previewer's finished callback stores
 * bof and eof. writeContentTail closes the array and writes those stored fields, ignoring its own
 * parameters. The JsonWriter is opened in writeContentHeader, which must run before any frame or
 * the tail.
 */
package com.albenex.pss.mediaserver.response;

import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.mediaserver.codec.FrameFlags;
import com.albenex.pss.mediaserver.metadata.MetadataOverlay;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.nio.ByteBuffer;

public class MediaRequestFrameTimesResponseBuilder extends MediaRequestBaseResponseBuilder {

  private boolean syncOnly;
  private JsonWriter jsonWriter;
  /**
   * These are set by the previewer's finished callback and read in writeContentTail.
   */
  private boolean bof;
  private boolean eof;

  public MediaRequestFrameTimesResponseBuilder(boolean syncOnly) {
    this.syncOnly = syncOnly;
  }

  @Override
  protected void writeHttpHeader() {
    raw.setHeader(200, "application/json", "UTF-8", MediaRequestRawResponse.GzipType.NONE, null, null, false);
  }

  @Override
  public MediaRequestResponseBuilder.TimestampMode getFrameTimestampMode() {
    return MediaRequestResponseBuilder.TimestampMode.FROM_CLIP_START;
  }

  @Override
  public boolean getNeedFrames() {
    return false;
  }

  @Override
  public Codec getVideoCodec() {
    return Codec.H264;
  }

  @Override
  protected void writeContentHeader() throws IOException {
    jsonWriter = new JsonWriter(raw.getResponseWriter());
    jsonWriter.beginObject();
    jsonWriter.name("frameTimes");
    jsonWriter.beginArray();
  }

  @Override
  protected void writeContentFrame(double timestamp, boolean isAudio, ByteBuffer frameData, MetadataOverlay metadataOverlay) throws IOException {
    jsonWriter.value(timestamp);
  }

  @Override
  protected void writeContentTail(boolean contentEmpty, double lastFrameTimeIncluded, boolean ignoredBof, boolean ignoredEof) throws IOException {
    jsonWriter.endArray();
    // The fields are written only when true, so a false value leaves the key out.
    if (bof) jsonWriter.name("bof").value(true);
    if (eof) jsonWriter.name("eof").value(true);
    jsonWriter.endObject();
    // Write errors are checked once, after the object closes, and turned into an IOException.
    if (raw.getResponseWriter().checkError()) throw new IOException("JSON writer error");
  }

  @Override
  public MediaRequestResponseBuilder.VideoFramePreviewer getVideoFramePreviewer() {
    return new MediaRequestResponseBuilder.VideoFramePreviewer() {
      @Override
      public void receiveFrame(double frameDisplayTime, int frameDisplaySeq, ByteBuffer frame, int flags) {
        // With syncOnly set, a frame without bit 0x20 is skipped and never appears in the array.
        if (syncOnly && ((flags & 0x20) == 0)) return;
        // The frame data is null because only the timestamp is written.
        writeFrame(null, frameDisplayTime, null,
            FrameFlags.forVideoPassthrough((flags & 0x40) != 0, (flags & 0x10) == 0));
      }

      @Override
      public void finished(double lastFrameTimeIncluded, String error, int flags) {
        // An error sets a 500 status but still records bof and eof.
        if (error != null) setError(500, error);
        bof = (flags & 0x80) != 0;
        eof = (flags & 0x100) != 0;
      }

      @Override
      public int getPreviewFlags() {
        return 0;
      }
    };
  }
}
