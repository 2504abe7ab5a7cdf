package com.albenex.pss.manager.model.reports.battery;

import com.albenex.pss.manager.model.BatteryStatusEvent;

/**
 * A device that reported its battery as bad; the handler sets the device and time of the event.
 */
public class BatteryStatusEventAnalysis extends BatteryAnalysis {
    private final BatteryStatusEvent.BadBatteryId badBatteryId;

    public BatteryStatusEventAnalysis(BatteryStatusEvent.BadBatteryId badBatteryId) {
        this.badBatteryId = badBatteryId;
    }

    public BatteryStatusEvent.BadBatteryId getBadBatteryId() {
        return badBatteryId;
    }

    @Override
    public String getType() {
        return "bad battery";
    }

    @Override
    public String toString() {
        return "device reported bad battery (" + badBatteryId + ")";
    }
}
