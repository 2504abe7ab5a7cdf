package com.albenex.pss.mediaserver.video;

/**
 * A subtitle stream of a recording: what it carries and the font size its text sample entry
 * declares.
 */
public class SubtitleStreamMetadata {

    public final SubtitleStreamPurpose purpose;
    public final int fontSize;

    public SubtitleStreamMetadata(SubtitleStreamPurpose purpose, int fontSize) {
        this.purpose = purpose;
        this.fontSize = fontSize;
    }

    public SubtitleStreamPurpose getPurpose() {
        return purpose;
    }

    @Override
    public String toString() {
        return "SubtitleStreamMetadata{" + purpose + ", fontSize=" + fontSize + "}";
    }
}
