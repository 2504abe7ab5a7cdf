/*
 * Maps configured sensor and output entries onto the mcp2210_gpio process that the base controller
 * runs. Input addresses EDI1 to EDI3 and EDI5 to EDI7 become McpGpioInput sensors. Output
 * addresses named after McpGpioOutput.Gpio constants become McpGpioOutput objects whose writes go
 * through setOutputValue with that constant's index. Any other address yields null.
 */
package com.albenex.pss.ivr.gpio;

import com.albenex.pss.ivr.IvrPlatformConfigDto;
import com.albenex.pss.util.Log;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.stream.Collectors;

public class McpIoController extends BaseIvrIoController {
    private static final Log LOG = Log.makeLog();
    private static final String PROCESS_NAME = "mcp2210_gpio";
    /**
     * Names of every McpGpioOutput.Gpio constant; checking against them first keeps Gpio.valueOf
     * in createOutput from throwing IllegalArgumentException on an unknown address.
     */
    private List<String> validOutputAddresses = Arrays.stream(McpGpioOutput.Gpio.values())
            .map(Enum::name)
            .collect(Collectors.toList());

    public McpIoController(ScheduledExecutorService executor) {
        super(executor, PROCESS_NAME, null);
    }

    @Override
    BaseIvrSensor createSensor(IvrPlatformConfigDto.Sensor inputConfig) {
        switch(inputConfig.data) {
            case SensorAddress.EDI1:
            case SensorAddress.EDI2:
            case SensorAddress.EDI3:
            case SensorAddress.EDI5:
            case SensorAddress.EDI6:
            case SensorAddress.EDI7:
                // Starts the shared process before handing out the sensor; an unsupported address
                // returns null without starting it.
                start();
                return new McpGpioInput(executor, inputConfig.name, inputConfig.displayName, inputConfig.activeWhenHigh, inputConfig.data);
            default:
                return null;
        }
    }

    @Override
    BaseLocalGpioOutput createOutput(IvrPlatformConfigDto.Sensor outputConfig) {
        if (!validOutputAddresses.contains(outputConfig.data)) {
            return null;
        }
        String index = McpGpioOutput.Gpio.valueOf(outputConfig.data).index;
        return new McpGpioOutput(outputConfig.name,outputConfig.activeWhenHigh, value -> {
            // An IOException from the write is logged and swallowed, so it never reaches the
            // output object's caller.
            try {
                setOutputValue(index, value);
            } catch (IOException e) {
                LOG.error("Failed to set GPO status: %s", e.getMessage());
            }
        });
    }
}
