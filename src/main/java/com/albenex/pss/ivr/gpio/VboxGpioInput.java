/*
 * Sensor whose level comes from one bit of a hex-encoded status field; the address name picks the
 * field and the bit.
 */
package com.albenex.pss.ivr.gpio;

import com.albenex.pss.ivr.IvrPlatformConfigDto;

import java.util.concurrent.ScheduledExecutorService;

public class VboxGpioInput extends BaseIvrIoController.BaseIvrSensor {

    /**
     * IGN is bit 0 of field 0, and DI1 to DI4 are bits 0 to 3 of field 1.
     */
    public enum Gpio {
        IGN(0, 0),
        DI1(1, 0),
        DI2(1, 1),
        DI3(1, 2),
        DI4(1, 3);

        private int byteIndex;
        private int bitIndex;

        Gpio(int byteIndex, int bitIndex) {
            this.byteIndex = byteIndex;
            this.bitIndex = bitIndex;
        }
    }

    private final Gpio gpio;

    public VboxGpioInput(ScheduledExecutorService executor, String name, String displayName, boolean activeWhenHigh, String address) {
        super(executor, name, displayName, activeWhenHigh);
        gpio = Gpio.valueOf(address);
    }

    @Override
    public void updateFromStatus(String[] status) {
        // For DI3, a field of "0C" parses as 12; shifted right by 2 it is 3, and its low bit is 1,
        // so the level is high.
        boolean val = (Integer.valueOf(status[gpio.byteIndex], 16) >> gpio.bitIndex & 1) != 0;
        setGpioLevel(GpioLevel.fromBool(val));
    }

    @Override
    public IvrPlatformConfigDto.SensorType getType() {
        return IvrPlatformConfigDto.SensorType.GPIO;
    }
}
