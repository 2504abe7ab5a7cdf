package com.albenex.pss.util.mp4;

import com.coremedia.iso.boxes.SampleDescriptionBox;

public record AudioSampleTableBoxProvider(Mp4Builder.AudioTrack track) implements SampleTableBoxProvider {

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
        return "AUDIO";
    }

    /**
     * Returns the byte size of one interleaved sample frame, or 0 when samples must not be
     * combined.
     */
    @Override
    public int subsampleSize(int timescale) {
        // We combine a consecutive run of samples received from libav only if the codec allows it
        // and only if the timescale matches the source sample rate.
        boolean canCombine = track.codec().canCombineSamplesWhenSendingToLibAvCodec() && timescale == track.sampleRate();
        // For example, 16-bit stereo gives 16 / 8 * 2 = 4 bytes; a size below 8 bits rounds to 0.
        return canCombine ? track.sampleSize() / 8 * track.sampleEntry().getChannelCount() : 0;
    }
}
