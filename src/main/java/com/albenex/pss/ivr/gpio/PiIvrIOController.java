/*
 * Checks configured addresses against fixed numeric ranges and hands out sensors and outputs tied
 * to the albenex058-gpio process. Inputs "3" to "9" become PiIvrSensorInput objects that read that
 * position of each status array. Outputs "0" to "2" become PiIvrGpioOutput objects that write
 * through setOutputValue with the address string unchanged. Both kinds start the process first.
 */
package com.albenex.pss.ivr.gpio;

import com.albenex.pss.ivr.IvrPlatformConfigDto;
import com.albenex.pss.util.Log;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * Controller for the "albenex058-gpio" process, where inputs and outputs are addressed by plain
 * numeric strings.
 */
public class PiIvrIOController extends BaseIvrIoController {
    public static final String PROCESS_NAME = "albenex058-gpio";

    private static final Log LOG = Log.makeLog();

    /**
     * The range end is exclusive, so inputs are "3" to "9" and outputs "0", "1", "2"; matching is
     * by string, so "03" is rejected.
     */
    private List<String> validInputAddresses = toStrings(IntStream.range(3, 10));
    private List<String> validOutputAddresses = toStrings(IntStream.range(0, 3));

    public PiIvrIOController(ScheduledExecutorService executor) {
        super(executor, PROCESS_NAME, null);
    }

    @Override
    BaseIvrSensor createSensor(IvrPlatformConfigDto.Sensor inputConfig) {
        if (!validInputAddresses.contains(inputConfig.data)) {
            return null;
        }
        start();
        // Integer.valueOf cannot fail here because the address already matched one of the decimal
        // strings.
        return new PiIvrSensorInput(executor, inputConfig.name, inputConfig.displayName, inputConfig.activeWhenHigh, Integer.valueOf(inputConfig.data));
    }

    @Override
    BaseLocalGpioOutput createOutput(IvrPlatformConfigDto.Sensor output) {
        if (!validOutputAddresses.contains(output.data)) {
            return null;
        }
        start();
        return new PiIvrGpioOutput(output.name, output.activeWhenHigh, value -> {
            try {
                setOutputValue(output.data, value);
            } catch (IOException e) {
                LOG.error(e, "Failed to set GPO status");
            }
        });
    }

    private List<String> toStrings(IntStream stream) {
        return stream.mapToObj(Integer::toString)
                .collect(Collectors.toList());
    }
}
