/*
 * Sensor that reads one field of the status array at a fixed index and sets its level high when
 * that field is "01".
 */
package com.albenex.pss.ivr.gpio;

import com.albenex.pss.ivr.IvrPlatformConfigDto;
import com.albenex.pss.util.StringUtil;

import java.util.concurrent.ScheduledExecutorService;

public class PiIvrSensorInput extends BaseIvrIoController.BaseIvrSensor {

    /**
     * PiIvrIOController sets this from addresses 3 to 9, so each status array must hold at least
     * index+1 fields.
     */
    protected int index;

    PiIvrSensorInput(ScheduledExecutorService executor, String name, String displayName, boolean activeWhenHigh, int index) {
        super(executor, name, displayName, activeWhenHigh);
        this.index = index;
    }

    @Override
    public void updateFromStatus(String[] status) {
        setGpioLevel(GpioLevel.fromBool(StringUtil.areEqual(status[index], "01")));
    }

    @Override
    public IvrPlatformConfigDto.SensorType getType() {
        return IvrPlatformConfigDto.SensorType.GPIO;
    }
}
