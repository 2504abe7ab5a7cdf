package com.albenex.pss.util.mp4;

import com.coremedia.iso.boxes.SampleDescriptionBox;

/**
 * The sample table of a subtitle (text) track: its text sample entry and index.
 */
public record SubtitleSampleTableBoxProvider(Mp4Builder.SubtitleTrack track) implements SampleTableBoxProvider {

    @Override
    public SampleDescriptionBox createSampleDescriptionBox() {
        var stsd = new SampleDescriptionBox();
        stsd.addBox(track.sampleEntry());
        return stsd;
    }

    @Override
    public Mp4Builder.TrackIndex index() {
        return track.index();
    }

    @Override
    public String trackDescription() {
        return "SUBTITLE";
    }
}
