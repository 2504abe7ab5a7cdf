/*
 * Streams a downloadable, non-fragmented MP4 that is built incrementally while frames arrive.
 * writeFrame and inputFinished only queue work in OutputInterleaver, which holds one queue per
 * track. Once every track has a queued item or has finished, startOutputIfRequired asks for the
 * headers. writeContentHeader then registers the track metadata with the builder and calls
 * startOutput. From then on, queued frames are merged by timestamp and indexed into the builder,
 * and its output is drained to raw after each step. The mdat allocator is shared state: it
 * receives the estimated duration, the combined estimated size and each frame's timestamp as it is
 * written.
 */
package com.albenex.pss.mediaserver.response;

import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.mediaserver.codec.FrameFlags;
import com.albenex.pss.mediaserver.metadata.MetadataOverlay;
import com.albenex.pss.mediaserver.video.AudioStreamMetadata;
import com.albenex.pss.mediaserver.video.VideoStreamMetadata;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.mp4.Mp4Builder;
import com.albenex.pss.util.mp4.Mp4IncrementalBuilder;
import com.albenex.pss.util.mp4.ProgressiveEstimatedSizeMdatAllocator;

import java.awt.Dimension;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;

public class MediaRequestDownloadMp4ResponseBuilder extends MediaRequestBaseDownloadMp4ResponseBuilder {
  /**
   * Seconds are multiplied by this to get builder ticks, so a dts of 1.5 s becomes index time
   * 135000.
   */
  private static final int TIMEBASE = 90000;
  private static final Log LOG = Log.makeLog();

  /**
   * Shared by the builder and the interleaver tasks, which move its position forward frame by
   * frame.
   */
  private ProgressiveEstimatedSizeMdatAllocator mdatAllocator = new ProgressiveEstimatedSizeMdatAllocator();
  private Mp4IncrementalBuilder builder = new Mp4IncrementalBuilder(Mp4Builder.FileType.MP4, mdatAllocator, TIMEBASE, true);
  private OutputInterleaver interleaver = new OutputInterleaver();

  public MediaRequestDownloadMp4ResponseBuilder(Codec audioCodec) {
    super(audioCodec);
  }

  @Override
  public void setDuration(double start, double duration) {
    super.setDuration(start, duration);
    // The allocator needs the estimated duration before any frame position is reported to it.
    mdatAllocator.setEstimatedDuration(duration);
  }

  @Override
  protected void writeHttpHeader() {
    raw.setHeader(200, "video/mp4", null, MediaRequestRawResponse.GzipType.NONE, null, null, false);
  }

  @Override
  protected void writeContentHeader() throws IOException {
    super.writeContentHeader();
    // The allocator gets the sum of both track estimates before any track is registered or any
    // frame is pumped.
    mdatAllocator.setEstimatedSize(estimatedVideoSize.get() + estimatedAudioSize.get());
    if (audioCodecValues != null) {
      AudioStreamMetadata outputAudioMeta = new AudioStreamMetadata(audioCodecValues.outputCodec, audioCodecValues.sampleRate, audioCodecValues.bitsPerSample,
          audioCodecValues.outputChannels, audioCodecBytes, null, audioStreamLabel);
      builder.registerAudioMetaAsTrack(outputAudioMeta);
    }
    if (videoCodecValues != null) {
      // When the transform has already been applied, the final dimensions are stored. Otherwise
      // the pre-rotate dimensions are stored and the transform is carried as the MP4 matrix.
      if (videoCodecValues.transformApplied) {
        builder.setVideoMeta(new VideoStreamMetadata(videoCodecValues.outputCodec, new Dimension(videoCodecValues.finalWidth, videoCodecValues.finalHeight),
            videoCodecValues.dar, 0, videoCodecBytes), 1000 * 3);
      } else {
        builder.setVideoMeta(new VideoStreamMetadata(videoCodecValues.outputCodec,
            new Dimension(videoCodecValues.preRotateWidth, videoCodecValues.preRotateHeight), videoCodecValues.dar, 0, videoCodecBytes), 1000 * 3);
        builder.setVideoMatrix(videoCodecValues.transform.toMp4Matrix());
      }
    }
    // This call comes last so the track metadata is in the builder before queued frames are
    // indexed; startOutput flushes first, then pumps.
    interleaver.startOutput();
  }

  /**
   * This is left empty because frames reach the interleaver directly from writeFrame.
   */
  @Override
  protected void writeContentFrame(double timestamp, boolean isAudio, ByteBuffer frameData, MetadataOverlay metadataOverlay) throws IOException {
    // Overrides writeFrame()
  }

  @Override
  public void writeFrame(ByteBuffer frameData, double timestamp, MetadataOverlay metadataOverlay, FrameFlags frameFlags) {
    // Frames that are not displayed are dropped here, so they are never indexed or counted.
    if (frameFlags.isNoDisplay()) return;
    try {
      // This only queues the frame; nothing reaches the builder until startOutput has run.
      interleaver.addFrameData(frameFlags.isAudio(), timestamp, frameData, frameFlags.isDecodeSyncPoint());
    } catch (IOException e) {
      // A failed write is reported, but the header check below still runs.
      raw.writeError(e, false, "Failed to write frame data");
    }
    startOutputIfRequired();
  }

  @Override
  public void addDataWrittenListener(DataWrittenListener dataWrittenListener, boolean isAudio) {
    interleaver.addDataWrittenListener(isAudio, dataWrittenListener);
  }

  private void startOutputIfRequired() {
    // After the headers have been written, isBeforeHeaders makes this a no-op, so the header is
    // requested at most once from here.
    if (isBeforeHeaders() && interleaver.allTracksStartedOutput()) {
      writeHeaderIfRequired(null);
    }
  }

  @Override
  public void inputFinished(boolean isAudio, double inputEndTime) {
    try {
      // A finished track with an empty queue counts as ready, so headers can start even if that
      // track never had a frame.
      interleaver.inputFinished(isAudio);
    } catch (IOException e) {
      raw.writeError(e, false, "Failed to write data after input finished");
    }
    startOutputIfRequired();
  }

  @Override
  protected void writeContentTail(boolean contentEmpty, double lastFrameTimeIncluded, boolean bof, boolean eof) throws IOException {
    // Completing the mdat before the final flush lets the builder emit its remaining data.
    builder.mdatComplete();
    flushBuilder();
  }

  @Override
  protected void doCleanup() {
    // flushBuilder checks for null on each loop pass, so a flush after cleanup writes nothing.
    builder = null;
  }

  private void flushBuilder() {
    // This drains every chunk the builder currently has, in order, and stops at the first null
    // poll.
    while (builder != null) {
      ByteBuffer data = builder.poll();
      if (data == null) return;
      raw.writeBuffer(data);
    }
  }

  /**
   * A unit of queued work; pumpOutput compares timestamps only across the heads of the two queues.
   */
  abstract class InterleaverTask {
    double timestamp;

    protected InterleaverTask(double timestamp) {
      this.timestamp = timestamp;
    }

    abstract void run();
  }

  /**
   * Merges the two FIFO queues by timestamp once started; the counters and sizes feed the log line
   * in writeTail.
   */
  class OutputInterleaver {
    private ArrayDeque<InterleaverTask> audioQueue = new ArrayDeque<>();
    private boolean audioDone;
    private ArrayDeque<InterleaverTask> videoQueue = new ArrayDeque<>();
    private boolean videoDone;
    private boolean started;
    private int acount, vcount;
    private long vsize, asize;

    public boolean allTracksStartedOutput() {
      // For example, with audio done and one video frame queued, this returns true.
      return ((!audioQueue.isEmpty() || audioDone) && (!videoQueue.isEmpty() || videoDone));
    }

    public void startOutput() throws IOException {
      started = true;
      flushBuilder();
      pumpOutput();
    }

    public void addFrameData(boolean audio, double dts, ByteBuffer buffer, boolean syncPoint) throws IOException {
      if (audio) {
        audioQueue.add(new InterleaverTask(dts) {
          @Override
          void run() {
            acount++;
            asize += buffer.remaining();
            mdatAllocator.setPosition(dts);
            // The size is read with remaining() before addMdatData is given the buffer. The buffer
            // is held by reference until this task runs.
            builder.addAudioIndexEntry(Math.round(TIMEBASE * dts), buffer.remaining(), 0, buffer.remaining());
            builder.addMdatData(buffer);
          }
        });

      } else {
        videoQueue.add(new InterleaverTask(dts) {
          @Override
          void run() {
            vcount++;
            vsize += buffer.remaining();
            mdatAllocator.setPosition(dts);
            builder.addVideoIndexEntry(Math.round(TIMEBASE * dts), buffer.remaining(), 0, buffer.remaining(), syncPoint);
            builder.addMdatData(buffer);
          }
        });
      }
      if (started) {
        pumpOutput();
      }
    }

    public void addDataWrittenListener(boolean audio, DataWrittenListener dataWrittenListener) {
      ArrayDeque<InterleaverTask> queue = audio ? audioQueue : videoQueue;
      // With an empty queue, the listener is registered at once. Otherwise it runs only after the
      // frames queued ahead of it on that track. Its timestamp of -1e10 sorts it before any frame
      // of the other track once it reaches the head.
      if (queue.isEmpty()) {
        raw.addDataWrittenListener(dataWrittenListener);
      } else {
        queue.add(new InterleaverTask(-1e10) {
          @Override
          void run() {
            raw.addDataWrittenListener(dataWrittenListener);
          }
        });
      }
    }

    public void inputFinished(boolean audio) throws IOException {
      if (audio) {
        audioDone = true;
      } else {
        videoDone = true;
      }
      // Finishing a track can unblock the pump or lead it to the tail.
      if (started) {
        pumpOutput();
      }
    }

    public void writeTail() throws IOException {
      // Each ratio divides by at least 1, so an estimate of 0 does not divide by zero.
      LOG.info("MP4 download result: video %s (est=%s actual=%s %.2f%%), audio %s (est=%s actual=%s %.2f%%)", vcount, estimatedVideoSize.get(), vsize,
          100.0 * vsize / Math.max(1.0, estimatedVideoSize.get()), acount, estimatedAudioSize.get(), asize, 100.0 * asize / Math.max(1.0, estimatedAudioSize.get()));
      builder.mdatComplete();
      flushBuilder();
    }

    private void pumpOutput() throws IOException {
      while (started) {
        // Pumping waits while an unfinished track has an empty queue, because that track's next
        // frame could be earlier than anything queued.
        if ((audioQueue.isEmpty() && !audioDone) || (videoQueue.isEmpty() && !videoDone)) return;
        InterleaverTask audioTask = audioQueue.peek();
        InterleaverTask videoTask = videoQueue.peek();
        // Video wins ties: with video and audio both at 2.0 s, video runs first.
        if (videoTask != null && (audioTask == null || videoTask.timestamp <= audioTask.timestamp)) {
          videoQueue.poll();
          videoTask.run();
        } else if (audioTask != null) {
          audioQueue.poll();
          audioTask.run();
        } else {
          // This branch runs only when both queues are empty and both tracks are done; clearing
          // started means the tail is written once.
          writeTail();
          started = false;
          return;
        }
        flushBuilder();
      }
    }
  }
}
