/*
 * Binds configured entries to the vbox_controller process that the base controller runs, which
 * also receives the listener set. IGN and DI1 to DI4 become bit-reading VboxGpioInput sensors, and
 * VBAT becomes a numeric VboxBatteryVoltageInput. Any VboxGpioOutput.Gpio name becomes an output
 * whose writes go to setOutputValue with the mapped index. Each supported entry starts the
 * process, and unsupported ones return null.
 */
package com.albenex.pss.ivr.gpio;

import com.albenex.pss.ivr.IvrPlatformConfigDto;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.util.Log;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.stream.Collectors;

public class VboxIOController extends BaseIvrIoController {
    private static final Log LOG = Log.makeLog();
    private static final String PROCESS_NAME = "vbox_controller";
    /**
     * Lets createOutput reject unknown names before Gpio.valueOf, which would otherwise throw
     * IllegalArgumentException.
     */
    private List<String> validOutputAddresses = Arrays.stream(VboxGpioOutput.Gpio.values())
            .map(Enum::name)
            .collect(Collectors.toList());

    public VboxIOController(ScheduledExecutorService executor, PssServerListenerSet listeners) {
        super(executor, PROCESS_NAME, listeners);
    }

    @Override
    BaseIvrSensor createSensor(IvrPlatformConfigDto.Sensor inputConfig) {
        switch(inputConfig.data) {
            case SensorAddress.IGN:
            case SensorAddress.DI1:
            case SensorAddress.DI2:
            case SensorAddress.DI3:
            case SensorAddress.DI4:
                start();
                return new VboxGpioInput(executor, inputConfig.name, inputConfig.displayName, inputConfig.activeWhenHigh, inputConfig.data);
            case SensorAddress.VBAT:
                start();
                return new VboxBatteryVoltageInput(executor, inputConfig.name, inputConfig.displayName);
            default:
                return null;
        }
    }

    @Override
    BaseLocalGpioOutput createOutput(IvrPlatformConfigDto.Sensor output) {
        if (!validOutputAddresses.contains(output.data)) {
            return null;
        }
        // POE2, for example, resolves to index "5"; it is captured once, so the callback does not
        // look it up on each write.
        String index = VboxGpioOutput.Gpio.valueOf(output.data).index;
        start();
        return new VboxGpioOutput(output.name, output.activeWhenHigh, (value) -> {
            try {
                setOutputValue(index, value);
            } catch (IOException e) {
                // Write failures are logged with the exception message only and are not rethrown
                // to the output.
                LOG.error("Failed to set GPO status: %s", e.getMessage());
            }
        });
    }
}
