/*
 * Gauge sensor that takes the battery voltage from the third field of each status array and
 * publishes it as a number rather than a level.
 */
package com.albenex.pss.ivr.gpio;

import com.albenex.pss.ivr.IvrPlatformConfigDto;

import java.util.concurrent.ScheduledExecutorService;

public class VboxBatteryVoltageInput extends BaseIvrIoController.BaseIvrSensor {

    private static final int VBOX_CONTROLLER_VOLTAGE_INDEX = 2;

    public VboxBatteryVoltageInput(ScheduledExecutorService executor, String name, String displayName) {
        super(executor, name, displayName, null);
    }

    @Override
    public void updateFromStatus(String[] status) {
        // A field of "12.6" gives 12.6; a non-numeric field makes Double.parseDouble throw
        // NumberFormatException.
        setNumericValue(Double.parseDouble(status[VBOX_CONTROLLER_VOLTAGE_INDEX]));
    }

    @Override
    public IvrPlatformConfigDto.SensorType getType() {
        return IvrPlatformConfigDto.SensorType.GAUGE;
    }
}
