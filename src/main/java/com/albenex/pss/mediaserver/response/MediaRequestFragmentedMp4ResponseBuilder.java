/*
 * Builds a fragmented MP4 response with H.264 video and the audio codec given to the constructor.
 * The actual fragment writing comes from BaseIsoFragmentResponseBuilder, which this class
 * configures in its constructor. The duration is required up front and is written into the header.
 * An empty response gets a dummy AAC track holding one silent frame at time 0.
 */
package com.albenex.pss.mediaserver.response;

import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.mediaserver.codec.AudioOutputCodecValues;
import com.albenex.pss.mediaserver.codec.FrameFlags;
import com.albenex.pss.mediaserver.codec.SilentAudioFrameFactory;
import com.albenex.pss.mediaserver.video.AudioStreamMetadata;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.mp4.Mp4Builder;

import java.io.IOException;
import java.nio.ByteBuffer;

public class MediaRequestFragmentedMp4ResponseBuilder extends BaseIsoFragmentResponseBuilder {
  private static final Log LOG = Log.makeLog();
  private static final Codec VIDEO_CODEC = Codec.H264;

  private Codec audioCodec;
  private double duration;

  public MediaRequestFragmentedMp4ResponseBuilder(Codec audioCodec) {
    this.audioCodec = audioCodec;
    // The builder and its allocator are fields of the base class; they are set here before any
    // header is written.
    builder = new Mp4Builder(Mp4Builder.FileType.MP4, Mp4Builder.Mp4Layout.FRAGMENTED, mdatAllocator);
    zeroFirstTimestamp = true;
    includeNoDisplayFramesThreshold = 1.0;
    allowMidGopBreaks = true;
  }

  @Override
  public MediaRequestResponseBuilder.TimestampMode getFrameTimestampMode() {
    return MediaRequestResponseBuilder.TimestampMode.FROM_REQUEST_START;
  }

  @Override
  public Codec getAudioCodec() {
    return audioCodec;
  }

  @Override
  public Codec getVideoCodec() {
    return VIDEO_CODEC;
  }

  @Override
  public boolean getRequireDurationUpFront() {
    return true;
  }

  @Override
  public void setDuration(double start, double duration) {
    // Only the value is stored; it is used later, when writeContentHeader passes it to the
    // builder.
    this.duration = duration;
  }

  @Override
  protected void writeHttpHeader() {
    raw.setHeader(200, "video/mp4", null, MediaRequestRawResponse.GzipType.NONE, null, null, false);
  }

  @Override
  protected void writeContentHeader() throws IOException {
    // The duration goes to the builder before super writes the header that contains it.
    builder.setDuration(duration, 1);
    LOG.info("%s: Writing fMP4 header a:%s v:%s, d:%s", id, audioCodecValues != null, videoCodecValues != null, duration);
    super.writeContentHeader();
  }

  @Override
  protected void injectContentForEmptyResponseIfRequired() {
    LOG.info("%s: Create dummy audio track", id);
    AudioStreamMetadata aMeta = SilentAudioFrameFactory.createDummyAacAudioMeta();
    // The output params and encoder metadata are set before writeFrame, so the silent frame has an
    // audio track to go into.
    setAudioOutputParams(AudioOutputCodecValues.forPassthrough(aMeta), null, true, null);
    setAudioEncoderMeta(ByteBuffer.wrap(aMeta.codecData));
    writeFrame(SilentAudioFrameFactory.getSilentFrame(aMeta), 0, null, FrameFlags.AUDIO);
  }
}
