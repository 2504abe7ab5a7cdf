package com.albenex.pss.uifsm;

import java.util.ArrayList;
import java.util.List;

/**
 * One behaviour of a device's user interface (such as the battery low alarm), as a named state
 * machine of states and the transitions between them.
 */
public abstract class OperationalModel {
    public final String name;
    protected final List<State> states = new ArrayList<>();
    protected final List<Transition> arcs = new ArrayList<>();

    protected OperationalModel(String name) {
        this.name = name;
    }

    /** The state with the given name; states must be added before transitions look them up. */
    protected State getState(Enum<?> name) {
        for (State state : states) {
            if (state.name.equals(name.name()))
                return state;
        }
        throw new IllegalArgumentException("No state " + name + " in " + this.name);
    }

    public List<State> getStates() {
        return states;
    }

    public List<Transition> getArcs() {
        return arcs;
    }
}
