/*
 * Drives a helper process named fleetpc4-gpio through the inherited controller base.
 * configureGpios writes one ASCII configuration command per pin to the inherited out stream.
 * createSensor starts the controller and returns a sensor for each of the three input pins. Each
 * sensor reads its level from a status array of hex strings, taking one element and one bit of it
 * as given by its pin's two-digit address.
 */
package com.albenex.pss.ivr.gpio;

import com.albenex.pss.ivr.IvrPlatformConfigDto;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ScheduledExecutorService;

public class FleetPcIOController extends BaseIvrIoController {

    public static final String PROCESS_NAME = "fleetpc4-gpio";

    private static final String GPIO_CFG_IN_COMMAND = "gpio-cfg-in";
    private static final String GPIO_CFG_OUT_COMMAND = "gpio-cfg-out";

    public FleetPcIOController(ScheduledExecutorService executor) {
        super(executor, PROCESS_NAME, null);
    }

    private enum GpioDirection {
        IN,
        OUT;
    }

    public enum Gpio {
        IGN("03"),
        DI1("50"),
        DI2("51"),
        DO1("54"),
        DO2("55");

        private class GpioAddress {
            private String name;
            private int byteIndex;
            private int bitIndex;

            // first digit selects the status byte, second digit the bit within it
            private GpioAddress(String name) {
                this.name = name;
                // Example: "50" gives byteIndex 5 and bitIndex 0, so DI1 reads bit 0 of status[5].
                this.byteIndex = Character.getNumericValue(name.charAt(0));
                this.bitIndex = Character.getNumericValue(name.charAt(1));
            }
        }

        private GpioAddress address;

        Gpio(String address) {
            this.address = new GpioAddress(address);
        }
    }

    private class FleetPcGpio extends BaseIvrSensor {

        private Gpio gpio;

        private FleetPcGpio(ScheduledExecutorService executor, String name, String displayName, String address, boolean activeWhenHigh) {
            super(executor, name, displayName, activeWhenHigh);
            // address holds the config's data string such as "DI1", and valueOf maps it to the
            // enum constant; createSensor only gets here for IGN, DI1 or DI2, so the lookup always
            // finds a constant on that path.
            this.gpio = Gpio.valueOf(address);
        }

        @Override
        public void updateFromStatus(String[] status) {
            // Trace: if status[5] is "1B" it parses as hex 27, and for DI1 (bit 0) 27 >> 0 & 1 is
            // 1, so the level is HIGH. A status array that is too short, or an element that is not
            // hex, throws instead of setting a level.
            setGpioLevel(GpioLevel.fromBool(((Integer.valueOf(status[gpio.address.byteIndex], 16) >> gpio.address.bitIndex) & 1) != 0));
        }

        @Override
        public IvrPlatformConfigDto.SensorType getType() {
            return IvrPlatformConfigDto.SensorType.GPIO;
        }
    }

    private void configureGpio(Gpio gpio, GpioDirection direction) throws IOException {
        switch (direction) {
        case IN:
            // Each command is one newline-terminated US-ASCII line, for example "gpio-cfg-in 50\n"
            // for DI1.
            out.write(String.format("%s %s\n", GPIO_CFG_IN_COMMAND, gpio.address.name).getBytes(StandardCharsets.US_ASCII));
            break;
        case OUT:
            out.write(String.format("%s %s\n", GPIO_CFG_OUT_COMMAND, gpio.address.name).getBytes(StandardCharsets.US_ASCII));
            break;
        default:
            break;
        }
    }

    @Override
    void configureGpios() throws IOException {
        configureGpio(Gpio.IGN, GpioDirection.IN);
        configureGpio(Gpio.DI1, GpioDirection.IN);
        configureGpio(Gpio.DI2, GpioDirection.IN);
        // DO1 and DO2 are set up as outputs here, although createSensor builds sensors only for
        // the input pins.
        configureGpio(Gpio.DO1, GpioDirection.OUT);
        configureGpio(Gpio.DO2, GpioDirection.OUT);
    }

    @Override
    public BaseIvrSensor createSensor(IvrPlatformConfigDto.Sensor inputConfig) {
        switch (inputConfig.data) {
        case "IGN":
        case "DI1":
        case "DI2":
            // start() runs before the sensor is returned; any other data value gets null and does
            // not start the controller.
            start();
            return new FleetPcGpio(executor, inputConfig.name, inputConfig.displayName, inputConfig.data, inputConfig.activeWhenHigh);
        default:
            return null;
        }
    }

    @Override
    BaseLocalGpioOutput createOutput(IvrPlatformConfigDto.Sensor output) {
        return null;
    }
}
