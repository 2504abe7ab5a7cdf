package com.albenex.pss.uifsm;

import com.albenex.pss.uifsm.definitions.SystemEvent;

/**
 * An arc of a device's user interface state machine: on the event, the machine moves from one
 * state to another (or leaves and re-enters the same state).
 */
public class Transition {
    public final String from;
    public final String to;
    public final SystemEvent event;

    public Transition(State from, State to, SystemEvent event) {
        this.from = from.name;
        this.to = to.name;
        this.event = event;
    }
}
