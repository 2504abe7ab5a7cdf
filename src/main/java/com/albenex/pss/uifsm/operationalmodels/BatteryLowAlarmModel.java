/*
 * Builds a three-state UI state machine for a low-battery alarm. The constructor checks the
 * layout, then adds states and only afterwards transitions, because each transition fetches its
 * states through getState. While assigned, a BATTERY_LOW event enters the alarm state, whose entry
 * actions start a 35-second timer and, when audio is available, play a tone. TIMEOUT loops back
 * into the same state, and every exit cancels the timer.
 */
package com.albenex.pss.uifsm.operationalmodels;

import com.albenex.pss.uifsm.Action;
import com.albenex.pss.uifsm.OperationalModel;
import com.albenex.pss.uifsm.Profile;
import com.albenex.pss.uifsm.State;
import com.albenex.pss.uifsm.ToneSequenceLibrary;
import com.albenex.pss.uifsm.Transition;
import com.albenex.pss.uifsm.actions.PlayToneAction;
import com.albenex.pss.uifsm.actions.StartTimerAction;
import com.albenex.pss.uifsm.definitions.DeviceUiLayout;
import com.albenex.pss.uifsm.definitions.SystemEvent;
import com.albenex.pss.uifsm.definitions.TimeBase;

import java.util.ArrayList;
import java.util.List;

public class BatteryLowAlarmModel extends OperationalModel {
    private enum StateName {
        LOCKED,
        ASSIGNED,
        BATTERY_LOW,
    }

    public BatteryLowAlarmModel(Profile profile) {
        super("Battery Low Alarm");
        // isUiLayoutSupported in this class accepts every layout, so this exception is only
        // reachable through an override.
        if (!isUiLayoutSupported(profile.layout)) {
            throw new RuntimeException("Unsupported UI layout: " + profile.layout.name());
        }
        insertStates(profile);
        insertTransitions(profile);
    }

    public boolean isUiLayoutSupported(DeviceUiLayout layout) {
        return true;
    }
    
    private void insertStates(Profile profile) {
        // LOCKED is the only state built with the extra true flag.
        states.add(new State(StateName.LOCKED, true));
        states.add(new State(StateName.ASSIGNED));
        // Only BATTERY_LOW has entry and exit actions; the other two states have none.
        states.add(new State(StateName.BATTERY_LOW, getBatteryLowStateEntryActions(profile), 
                             getBatteryLowStateExitActions(profile)));
    }

    private void insertTransitions(Profile profile) {
        insertLockedStateTransitions(profile);
        insertAssignedStateTransitions(profile);
        insertBatteryLowStateTransitions(profile);
    }

    private void insertLockedStateTransitions(Profile profile) {
        State locked = getState(StateName.LOCKED);
        State assigned = getState(StateName.ASSIGNED);
        arcs.add(new Transition(locked, assigned, SystemEvent.OPERATOR_ASSIGNED));
        arcs.add(new Transition(locked, assigned, SystemEvent.OPERATOR_TOUCH_ASSIGNED));
    }

    private void insertAssignedStateTransitions(Profile profile) {
        State assigned = getState(StateName.ASSIGNED);
        State locked = getState(StateName.LOCKED);
        State batteryLow = getState(StateName.BATTERY_LOW);
        arcs.add(new Transition(assigned, locked, SystemEvent.OPERATOR_UNASSIGNED));
        // The alarm can be entered only from ASSIGNED, never while LOCKED.
        arcs.add(new Transition(assigned, batteryLow, SystemEvent.BATTERY_LOW));
    }

    private void insertBatteryLowStateTransitions(Profile profile) {
        State batteryLow = getState(StateName.BATTERY_LOW);
        State assigned = getState(StateName.ASSIGNED);
        State locked = getState(StateName.LOCKED);
        // Unassigning during the alarm goes straight to LOCKED rather than back through ASSIGNED.
        arcs.add(new Transition(batteryLow, locked, SystemEvent.OPERATOR_UNASSIGNED));
        arcs.add(new Transition(batteryLow, assigned, SystemEvent.BATTERY_OK));
        // BATTERY_CRITICAL also returns to ASSIGNED, so this model stops its low-battery alarm on
        // that event.
        arcs.add(new Transition(batteryLow, assigned, SystemEvent.BATTERY_CRITICAL));
        // The self-loop on TIMEOUT keeps the model in BATTERY_LOW.
        arcs.add(new Transition(batteryLow, batteryLow, SystemEvent.TIMEOUT));
    }

    private static List<Action> getBatteryLowStateEntryActions(Profile profile) {
        List<Action> actions = new ArrayList<Action>();
        actions.add(StartTimerAction.getAction(35, TimeBase.SECONDS, profile));
        // The tone is added only when the profile reports audio output; otherwise entry just
        // starts the timer.
        if (profile.audioOutputAvailable()) {
            actions.add(new PlayToneAction(ToneSequenceLibrary.ToneName.PEEP));
        }
        return actions;
    }

    /**
     * Exit cancels the timer started on entry, whichever event leaves the state.
     */
    private static List<Action> getBatteryLowStateExitActions(Profile profile) {
        List<Action> actions = new ArrayList<Action>();
        actions.add(Action.SimpleActions.CANCEL_TIMER);
        return actions;
    }
}
