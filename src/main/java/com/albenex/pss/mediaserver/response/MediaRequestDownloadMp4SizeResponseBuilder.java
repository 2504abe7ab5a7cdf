/*
 * Answers a size query with a JSON body of the form {"size": n} and produces no media.
 * getNeedFrames returns false, but encoder metadata is still requested, so the base class fills in
 * the size estimates. writeContentHeader then computes the size and writes the JSON. The size is
 * the estimated video plus audio data, a 32768-byte fixed overhead, and 800 bytes per second of
 * duration for each present track. For example, 10 s with both tracks and estimates of 5,000,000
 * and 200,000 gives 5,248,768.
 */
package com.albenex.pss.mediaserver.response;

import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.mediaserver.codec.CodecServerGson;
import com.albenex.pss.mediaserver.codec.FrameFlags;
import com.albenex.pss.mediaserver.metadata.MetadataOverlay;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class MediaRequestDownloadMp4SizeResponseBuilder extends MediaRequestBaseDownloadMp4ResponseBuilder {
  private static final long MP4_FIXED_OVERHEAD = 32768;
  private static final long FRAME_METADATA_OVERHEAD_PER_SECOND = 800;

  public MediaRequestDownloadMp4SizeResponseBuilder(Codec audioCodec) {
    super(audioCodec);
  }

  @Override
  public boolean getNeedFrames() {
    return false;
  }

  @Override
  public boolean getNeedEncoderMetaEvenIfNoFrames() {
    // We still need the content sizes for the audio/video encoder even if there are no frames
    return true;
  }

  @Override
  protected void writeHttpHeader() {
    raw.setHeader(200, "application/json", "UTF-8", MediaRequestRawResponse.GzipType.NONE, null, null, false);
  }

  @Override
  public void writeFrame(ByteBuffer processedFrame, double time, MetadataOverlay metadataOverlay, FrameFlags frameFlags) {
  }

  @Override
  protected void writeContentFrame(double timestamp, boolean isAudio, ByteBuffer frameData, MetadataOverlay metadataOverlay) throws IOException {
  }

  @Override
  protected void writeContentHeader() throws IOException {
    super.writeContentHeader();
    ResultJson result = new ResultJson();
    // The size is computed after super.writeContentHeader, once codec values and estimates are in
    // place.
    result.size = computeMp4Size();
    String resultStr = CodecServerGson.GSON.toJson(result);
    raw.writeBuffer(ByteBuffer.wrap(resultStr.getBytes(StandardCharsets.UTF_8)));
  }

  public static class ResultJson {
    public long size;
  }

  private long computeMp4Size() {
    return getMdatSize() + MP4_FIXED_OVERHEAD + getVideoFrameMetadataOverhead() + getAudioFrameMetadataOverhead();
  }

  private long getAudioFrameMetadataOverhead() {
    // A missing track adds nothing, and the fractional bytes are truncated by the long cast.
    return audioCodecValues != null ? (long) (FRAME_METADATA_OVERHEAD_PER_SECOND * duration) : 0;
  }

  private long getVideoFrameMetadataOverhead() {
    return videoCodecValues != null ? (long) (FRAME_METADATA_OVERHEAD_PER_SECOND * duration) : 0;
  }

  private long getMdatSize() {
    return estimatedVideoSize.longValue() + estimatedAudioSize.longValue();
  }
}
