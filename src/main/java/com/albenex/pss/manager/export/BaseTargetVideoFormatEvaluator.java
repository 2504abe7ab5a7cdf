/*
 * Base for export format evaluators, offering two helpers to subclasses: a probe for the source
 * clip's bitrate and a rule for choosing the output bitrate. Both read their settings through
 * ExportTaskHelper. The probe opens the clip's original file through the injected accessor
 * provider and reads its video stream metadata.
 */
package com.albenex.pss.manager.export;

import com.albenex.pss.manager.model.IncidentVideoClip;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.mediaserver.VideoGeneration;
import com.albenex.pss.mediaserver.video.VideoStreamMetadata;
import com.albenex.pss.util.Log;

import java.awt.Dimension;
import java.io.IOException;

public abstract class BaseTargetVideoFormatEvaluator implements TargetVideoFormatEvaluator {
  
  private static final Log LOG = Log.makeLog();
  
  protected ExportTaskHelper helper;
  private final ExportVideoFileAccessorProvider exportVideoFileAccessorProvider;

  protected BaseTargetVideoFormatEvaluator(ExportTaskHelper helper, ExportVideoFileAccessorProvider exportVideoFileAccessorProvider) {
    this.helper = helper;
    this.exportVideoFileAccessorProvider = exportVideoFileAccessorProvider;
  }
  
  /**
   * Returns null when bitrate-from-source is disabled, when reading fails or is interrupted, or
   * when the metadata has no bps. The spec covers the clip from 0 for its full duration.
   */
  protected Integer evaluateClipBitrate(IncidentVideoClip clip, VideoFile video) {
    if (!helper.getInitSettings().getExportMp4BitrateFromSource()) {
      return null;
    }
    
    try {
      ExportVideoFileSpec spec = new ExportVideoFileSpec(video, helper.getOriginalFile(video), 0.0, clip.getDurationInSeconds(), null, clip.getVideoStreamIndex(), clip.getAudioStreamIndex());
      // Try-with-resources closes the accessor even when reading metadata throws.
      try (ExportVideoFileAccessor accessor = exportVideoFileAccessorProvider.get(spec)) {
        VideoStreamMetadata md = accessor.getVideoMetadata();
        return getBpsFromMetadata(md);
      }
    } catch (IOException e) {
      LOG.error(e, "Failed reading bitrate from file '%s'", video.getName());
      return null;
    } catch (InterruptedException e) {
      // Restores the interrupt flag so callers higher up can still see the interruption.
      Thread.currentThread().interrupt();
      return null;
    }
  }

  private static Integer getBpsFromMetadata(VideoStreamMetadata md) {
    if (md == null || md.bps == null) {
      return null;
    }
    
    return md.bps.intValue();
  }

  /**
   * Takes the larger of the resolution's default and the source bitrate, then caps it at the
   * configured maximum. Example: default 4,000,000, source 2,500,000 and max 8,000,000 give
   * 4,000,000; a source of 10,000,000 gives 8,000,000.
   */
  protected int selectBitrate(Dimension outputRes, int sourceBps) {
    int defaultBps = VideoGeneration.getVideoBitRate(outputRes);
    return Math.min(helper.getInitSettings().getExportMp4BitrateMax(), Math.max(defaultBps, sourceBps));
  }

}
