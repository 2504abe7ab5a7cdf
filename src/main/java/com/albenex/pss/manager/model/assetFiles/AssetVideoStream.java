package com.albenex.pss.manager.model.assetFiles;

/**
 * One video stream of a recording stored as a set of asset files: its label, the manifest file
 * that describes it and the manifest's length, and whether a subtitle (VTT) track goes with it.
 */
public class AssetVideoStream {
    public String label;
    public String manifest;
    public long manifestLength;
    public boolean hasVttTrack;
    /** Where the stream starts in the recording's timeline, in milliseconds (0 when not recorded). */
    public long startOffset;
}
