package com.albenex.pss.uifsm;

/**
 * The tones a device's user interface can play.
 */
public class ToneSequenceLibrary {
    /** The names of the tones. */
    public enum ToneName {
        PEEP
    }
}
