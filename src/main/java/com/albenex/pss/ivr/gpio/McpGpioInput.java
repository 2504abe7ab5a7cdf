/*
 * Input sensor that reads one bit from a status array of hex strings; the pin name from the config
 * selects the byte and the bit.
 */
package com.albenex.pss.ivr.gpio;

import com.albenex.pss.ivr.IvrPlatformConfigDto;

import java.util.concurrent.ScheduledExecutorService;

public class McpGpioInput extends BaseIvrIoController.BaseIvrSensor {

    public enum Gpio {
        EDI1(0, 1),
        EDI2(0, 2),
        EDI3(0, 3),
        EDI5(0, 5),
        EDI6(0, 6),
        EDI7(0, 7);

        private int byteIndex;
        private int bitIndex;

        Gpio(int byteIndex, int bitIndex) {
            this.byteIndex = byteIndex;
            this.bitIndex = bitIndex;
        }

    }

    private final Gpio gpio;

    public McpGpioInput(ScheduledExecutorService executor, String name, String displayName, boolean activeWhenHigh, String address) {
        super(executor, name, displayName, activeWhenHigh);
        // valueOf throws IllegalArgumentException for any name outside the enum, for example EDI4.
        this.gpio = Gpio.valueOf(address);
    }

    @Override
    public void updateFromStatus(String[] status) {
        // Example: if status[0] is "2C" it parses as 44, binary 101100. EDI2 reads bit 2 and gets
        // 1 (HIGH), and EDI1 reads bit 1 and gets 0 (LOW).
        boolean val = ((Integer.valueOf(status[gpio.byteIndex], 16) >> gpio.bitIndex) & 1) != 0;
        setGpioLevel(GpioLevel.fromBool(val));
    }

    @Override
    public IvrPlatformConfigDto.SensorType getType() {
        return IvrPlatformConfigDto.SensorType.GPIO;
    }
}
