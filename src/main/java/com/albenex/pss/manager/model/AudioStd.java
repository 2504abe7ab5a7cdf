package com.albenex.pss.manager.model;

/**
 * The audio standards older recordings were tagged with, with the number stored for each.
 */
public enum AudioStd {
    MP2(1);

    public final int value;

    AudioStd(int value) {
        this.value = value;
    }
}
