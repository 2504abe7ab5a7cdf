/*
 * Turns the GPIO levels of the two wireless mic positions, "lmic" and "rmic", into a two-entry
 * input state list that is pushed to IvrLogic. The constructor checks which mics have a
 * carrier-detect sensor and collects three level expressions for each mic that is present and
 * could be set up. It then registers one listener over all of them; on each change the listener
 * splits the values into groups of three and builds a fresh list. If no mic could be set up, two
 * UNCONFIGURED entries are pushed once and no listener is registered. The latest list is kept for
 * getWmicStates.
 */
package com.albenex.pss.manager.logic.ivr;

import com.albenex.pss.ivr.gpio.GpioExpressionListener;
import com.albenex.pss.ivr.gpio.GpioExpressionManager;
import com.albenex.pss.ivr.gpio.GpioValue;
import com.albenex.pss.ivr.util.CCPatrolUtil;
import com.albenex.pss.manager.webserver.api.dto.IvrInputStateAdto;
import com.albenex.pss.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class IvrInputStateMonitor {

    private static final Log LOG = Log.makeLog();

    private IvrLogic ivrLogic;
    private GpioExpressionManager gpioManager;

    private List<IvrInputStateAdto> wmicStates;

    public IvrInputStateMonitor(IvrLogic ivrLogic, GpioExpressionManager gpioManager) {
        this.ivrLogic = ivrLogic;
        this.gpioManager = gpioManager;

        createWmicStateListener();
    }

    private void createWmicStateListener() {
        // Find out which WMIC inputs that are present in this IVR type
        ArrayList<GpioExpressionManager.Expression> expressions = new ArrayList<>();
        final boolean leftPresent;

        // The initial states consist of the states of the mics present for each mic position.
        // But even if only channel 2 is present, we will still include a dummy entry for mic 1.
        // Only exception to this is if no mics are present at all.
        if (gpioManager.findSensor(CCPatrolUtil.getWmicCarrierDetectSensorName("lmic")) != null) {
            // Each present mic adds three expressions in a fixed order: carrier detect, record
            // button, mute button, or none if they could not be set up.
            expressions.addAll(getWmicExpressions("lmic"));
        }
        // Measured before the right mic's expressions are added, so it is false both when the left
        // sensor is missing and when its setup failed; in either case a right mic takes the first
        // group of values.
        leftPresent = !expressions.isEmpty();

        if (gpioManager.findSensor(CCPatrolUtil.getWmicCarrierDetectSensorName("rmic")) != null) {
            expressions.addAll(getWmicExpressions("rmic"));
        }
        
        GpioExpressionListener listener = (GpioValue[] states) -> {
            // Holds one entry per group of three values, e.g. six values give room for two
            // entries.
            ArrayList<IvrInputStateAdto> wmicStates = new ArrayList<>(states.length/3);
                
            IvrInputStateAdto wmicState = new IvrInputStateAdto();

            wmicState.inputName = leftPresent? "lmic": "rmic";
            wmicState.type = IvrInputStateAdto.IvrInputType.WMIC; 
            wmicState.state = getWmicInputState(states, 0);              

            wmicStates.add(wmicState);
            
            // More than three values can only mean both mics contributed, and the right mic's
            // group is appended second, so it starts at index 3.
            if (states.length > 3) {
                wmicState = new IvrInputStateAdto();
            
                wmicState.inputName = "rmic";
                wmicState.type = IvrInputStateAdto.IvrInputType.WMIC;
                wmicState.state = getWmicInputState(states, 3);                

                wmicStates.add(wmicState);
            } else {
                // Fills the position that produced no values, so the list always has two entries.
                wmicStates.add(makeUnconfiguredWmicInput(leftPresent? "rmic": "lmic"));
            }
            
            // A new list replaces the field on each change rather than the old list being
            // modified.
            this.wmicStates = wmicStates;

            ivrLogic.ivrInputStateChanged(this.wmicStates);
        };
        
        if (expressions.isEmpty()) {
            IvrInputStateAdto leftWmicState = makeUnconfiguredWmicInput("lmic");
            IvrInputStateAdto rightWmicState = makeUnconfiguredWmicInput("rmic");
            
            // Arrays.asList gives a fixed-size list, so callers cannot add entries to it.
            wmicStates = Arrays.asList(leftWmicState, rightWmicState);
            
            ivrLogic.ivrInputStateChanged(wmicStates);
        } else {
            gpioManager.addListener(listener, 
                expressions.toArray(new GpioExpressionManager.Expression[0]));
        }
    }
    
   /**
    * Reads the group that starts at baseIndex as carrier detect, record button and mute button;
    * with no carrier the buttons are ignored. For example, active, active, inactive gives
    * RECORDING_NOT_MUTED.
    */
   public IvrInputStateAdto.IvrInputState getWmicInputState(GpioValue[] states, int baseIndex) {
        if (states[baseIndex].isActive()) {
            if (states[1 + baseIndex].isActive()) {
                if (states[2 + baseIndex].isActive()) {
                    return IvrInputStateAdto.IvrInputState.RECORDING_MUTED;
                } else {
                    return IvrInputStateAdto.IvrInputState.RECORDING_NOT_MUTED;
                }
            } else {
                return IvrInputStateAdto.IvrInputState.NOT_RECORDING;
            }
        } else {
            return IvrInputStateAdto.IvrInputState.NO_CARRIER;
        }
    }

    /**
     * On any error the list is empty, so that mic is treated as not present.
     */
    private List<GpioExpressionManager.Expression> getWmicExpressions(String wmicName) {
        ArrayList<GpioExpressionManager.Expression> expressions = new ArrayList<>();

        try {
            expressions.add(gpioManager.getLevel(CCPatrolUtil.getWmicCarrierDetectSensorName(wmicName), 
                    false));
            expressions.add(gpioManager.getLevel(CCPatrolUtil.getWmicRecordButtonSensorName(wmicName), 
                    false));
            expressions.add(gpioManager.getLevel(CCPatrolUtil.getWmicMuteButtonSensorName(wmicName), 
                    false));              
        } catch (Throwable t) {
            LOG.error(t, "Error setting up WMIC state listener");
            // Dropping partial results keeps every contributed group at exactly three values,
            // which the listener's index arithmetic relies on.
            expressions.clear();
        }
        
        return expressions;
    }

    private IvrInputStateAdto makeUnconfiguredWmicInput(String id) {
        IvrInputStateAdto wmicState = new IvrInputStateAdto();
        
        wmicState.inputName = id;
        wmicState.type = IvrInputStateAdto.IvrInputType.WMIC;
        wmicState.state = IvrInputStateAdto.IvrInputState.UNCONFIGURED;
        
        return wmicState;
    }

    /**
     * Null when at least one mic was set up and the listener has not run yet.
     */
    public List<IvrInputStateAdto> getWmicStates() {
        return wmicStates;
    }
    
}
