package com.albenex.pss.util.mp4;

import com.coremedia.iso.boxes.SampleDescriptionBox;
import com.coremedia.iso.boxes.sampleentry.VisualSampleEntry;

/**
 * The sample table of a video track: its visual sample entry and index; key frames are marked
 * in a sync sample box.
 */
public record VideoSampleTableBoxProvider(VisualSampleEntry sampleEntry, Mp4Builder.TrackIndex index) implements SampleTableBoxProvider {

    @Override
    public SampleDescriptionBox createSampleDescriptionBox() {
        var stsd = new SampleDescriptionBox();
        stsd.addBox(sampleEntry);
        return stsd;
    }

    @Override
    public String trackDescription() {
        return "VIDEO";
    }

    @Override
    public boolean hasSyncSampleBox() {
        return true;
    }
}
