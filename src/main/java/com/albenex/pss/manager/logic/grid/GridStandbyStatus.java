package com.albenex.pss.manager.logic.grid;

/**
 * What a standby core reports: its connection state to the active core, and the active core's
 * address as far as it knows it.
 */
public class GridStandbyStatus {

    /** The connection state of a standby core. */
    public enum GridStandbyCoreState {
        INITIALISING,
        CONNECTING,
        CONNECTED,
        WAITING_FOR_RESTART
    }

    /** The connection state of a standby master (the older name of a standby core). */
    public enum GridStandbyMasterState {
        INITIALISING,
        CONNECTING,
        CONNECTED,
        WAITING_FOR_RESTART
    }

    /** The state's name, the same for both kinds of standby node. */
    public final String state;

    public final String activeWsAddress;

    public GridStandbyStatus(GridStandbyCoreState state, String activeWsAddress) {
        this.state = state == null ? null : state.name();
        this.activeWsAddress = activeWsAddress;
    }

    public GridStandbyStatus(GridStandbyMasterState state, String activeWsAddress) {
        this.state = state == null ? null : state.name();
        this.activeWsAddress = activeWsAddress;
    }

    @Override
    public String toString() {
        return "GridStandbyStatus [state=" + state + ", activeWsAddress=" + activeWsAddress + "]";
    }
}
