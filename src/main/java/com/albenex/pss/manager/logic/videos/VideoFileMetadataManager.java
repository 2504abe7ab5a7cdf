/*
 * Declares the metadata operations for video files: building replication metadata for one file,
 * importing a batch of metadata received for a device, streaming metadata for all files from a
 * version number onward, and choosing the overlay burn-in format for a file.
 */
package com.albenex.pss.manager.logic.videos;

import com.albenex.pss.manager.hibernate.QueryResultProcessor;
import com.albenex.pss.manager.metadata.MetadataBuilder;
import com.albenex.pss.manager.metadata.MetadataImportCache;
import com.albenex.pss.manager.metadata.VideoFileMetadata;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.VideoFile;

import java.util.List;

public interface VideoFileMetadataManager {
    VideoFileMetadata getVideoFileMetadata(VideoFile videoFile, MetadataBuilder metadataBuilder);

    /**
     * In the shown implementation, the returned list holds one entry per input metadata item, in
     * order, with null for items that were not applied.
     */
    List<VideoFile> importMetadata(Device device, List<VideoFileMetadata> fileMetadata, MetadataImportCache importCache, boolean autoImportNewFiles);

    void processAllVideoMetadata(long startVersionNumber, MetadataBuilder metadataBuilder, QueryResultProcessor<VideoFileMetadata> processor);

    String getMetadataOverlayFormat(VideoFile videoFile);
}
