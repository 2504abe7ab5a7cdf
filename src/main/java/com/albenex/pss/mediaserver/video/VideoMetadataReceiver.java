/*
 * Receives metadata for a media stream: video, audio, subtitle and source descriptions, format
 * media info, duration, encoder signature and an integer user tag.
 */
package com.albenex.pss.mediaserver.video;

import com.albenex.pss.mediaserver.mediainfo.VideoFormatMediaInfo;

public interface VideoMetadataReceiver {
    void receiveMeta(VideoStreamMetadata videoStreamMetadata, AudioStreamMetadata audioStreamMetadata, SubtitleStreamMetadata subtitleStreamMetadata,
                     VideoSourceMetadata videoSourceMetadata, VideoFormatMediaInfo videoFormatMediaInfo, double duration, String encoderSignature, int userTag);
}
