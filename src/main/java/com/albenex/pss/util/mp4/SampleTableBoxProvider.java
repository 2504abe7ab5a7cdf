package com.albenex.pss.util.mp4;

import com.coremedia.iso.boxes.SampleDescriptionBox;

/**
 * What {@link Mp4Builder} needs to build a track's sample table box (stbl): the sample
 * description, the sample index, a name for logs, whether a sync sample box is written, and
 * whether consecutive samples may be combined.
 */
public interface SampleTableBoxProvider {

    SampleDescriptionBox createSampleDescriptionBox();

    Mp4Builder.TrackIndex index();

    /** Names the track in log messages. */
    String trackDescription();

    /** Whether the track has a sync sample box (stss); tracks whose samples are all sync samples have none. */
    default boolean hasSyncSampleBox() {
        return false;
    }

    /**
     * The byte size of one combinable subsample at the timescale, or 0 when samples must not be
     * combined.
     */
    default int subsampleSize(int timescale) {
        return 0;
    }
}
