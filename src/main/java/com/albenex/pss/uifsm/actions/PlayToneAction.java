/*
 * An entry or exit action for a UI state machine state that plays one tone named in
 * ToneSequenceLibrary.
 */
package com.albenex.pss.uifsm.actions;

import com.albenex.pss.uifsm.Action;
import com.albenex.pss.uifsm.ToneSequenceLibrary;

/**
 * Plays a tone.
 */
public class PlayToneAction implements Action {
    public final ToneSequenceLibrary.ToneName tone;

    public PlayToneAction(ToneSequenceLibrary.ToneName tone) {
        this.tone = tone;
    }
}
