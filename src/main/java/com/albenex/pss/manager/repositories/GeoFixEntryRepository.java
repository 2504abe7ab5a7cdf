/*
 * Declares geo fix entry access keyed by video file: finding entries for a video and id, mapping
 * each given video to its start fix in batches of a given size, and merging entries into one
 * video.
 */
package com.albenex.pss.manager.repositories;

import com.albenex.pss.manager.model.GeoFix;
import com.albenex.pss.manager.model.GeoFixEntry;
import com.albenex.pss.manager.model.VideoFile;

import java.util.List;
import java.util.Map;

public interface GeoFixEntryRepository extends EntityRepository<GeoFixEntry> {

    List<GeoFixEntry> find(VideoFile videoFile, Long id);

    Map<VideoFile, GeoFix> getStartCoordinatesForVideos(List<VideoFile> videoFiles, int batchSize);

    void mergeVideoFileEntries(VideoFile videoFile, List<GeoFixEntry> geoFixEntries);
}
