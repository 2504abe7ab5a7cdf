/*
 * Pairs an audio track's index with its label in public fields.
 */
package com.albenex.pss.mediaserver;

public class AudioTrackAdto {
    public int index;
    public String label;

    protected AudioTrackAdto() {
    }

    public AudioTrackAdto(int index, String label) {
        this.index = index;
        this.label = label;
    }
}
