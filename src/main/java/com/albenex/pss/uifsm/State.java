package com.albenex.pss.uifsm;

import java.util.List;

/**
 * A state of a device's user interface state machine: its name, whether the machine starts in it,
 * and the actions run on entering and on leaving it.
 */
public class State {
    public final String name;
    public final boolean initial;
    public final List<Action> entryActions;
    public final List<Action> exitActions;

    public State(Enum<?> name) {
        this(name, false, List.of(), List.of());
    }

    public State(Enum<?> name, boolean initial) {
        this(name, initial, List.of(), List.of());
    }

    public State(Enum<?> name, List<Action> entryActions, List<Action> exitActions) {
        this(name, false, entryActions, exitActions);
    }

    private State(Enum<?> name, boolean initial, List<Action> entryActions, List<Action> exitActions) {
        this.name = name.name();
        this.initial = initial;
        this.entryActions = entryActions;
        this.exitActions = exitActions;
    }
}
