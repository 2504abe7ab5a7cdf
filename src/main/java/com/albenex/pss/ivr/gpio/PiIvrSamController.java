/*
 * Starts the albenex058-events process with a 200 ms poll argument plus any options, and turns its
 * space-separated lines into levels on one ignition sensor and one voltage sensor. STATUS and
 * IGNITION-STATUS lines drive ignition, VOLTAGE lines drive voltage, and anything else is only
 * logged. Events that arrive before the matching sensor exists are dropped by the null checks. No
 * outputs are offered.
 */
package com.albenex.pss.ivr.gpio;

import com.albenex.pss.ivr.IvrPlatformConfigDto;
import com.albenex.pss.util.Log;
import com.google.common.collect.ObjectArrays;

import java.util.concurrent.ScheduledExecutorService;

/**
 * Runs "albenex058-events" and turns its text lines into ignition and battery-voltage sensor
 * levels.
 */
public class PiIvrSamController extends ExternalProcessController implements IOController {
    private static final Log LOG = Log.makeLog();

    public static final String PROCESS_NAME = "albenex058-events";

    private BaseLocalSensor ignitionInput;
    private BaseLocalSensor voltageInput;

    public PiIvrSamController(ScheduledExecutorService executor, SamControllerOptions options) {
        // Guava's ObjectArrays.concat puts the fixed poll flag first; with a threshold of 11 the
        // arguments become --poll-ms 200 --voltage-low 11.
        super(executor, PROCESS_NAME, ObjectArrays.concat(
                new String[]{"--poll-ms", "200"},
                options.toArgs(),
                String.class));
    }

    private class PiIvrSamInput extends BaseLocalSensor {

        PiIvrSamInput(ScheduledExecutorService executor, String name, String displayName, boolean activeWhenHigh) {
            super(executor, name, displayName, activeWhenHigh);
        }

        @Override
        public IvrPlatformConfigDto.SensorType getType() {
            return IvrPlatformConfigDto.SensorType.GPIO;
        }
    }


    public BaseLocalSensor createInput(String name, String address, boolean activeWhenHigh) {
        switch (address) {
            case SensorAddress.IGN:
                // A second IGN entry replaces the stored sensor, so only the latest one receives
                // ignition events; the name doubles as display name.
                ignitionInput = new PiIvrSamInput(executor, name, name, activeWhenHigh);
                return ignitionInput;
            case SensorAddress.VBAT:
                // The voltage sensor is always built with activeWhenHigh false, whatever the
                // configuration says.
                voltageInput = new PiIvrSamInput(executor, name, name, false);
                return voltageInput;
            default:
                return null;
        }
    }

    @Override
    public void handleProcessOutput(String output) {
        String[] bits = output.split(" ");
        switch (bits[0]) {
            case "STATUS":
                LOG.info("INITIAL STATUS: %s", output);
                // A STATUS line must have at least five space-separated fields; the fifth carries
                // the ignition value.
                ignitionEvent(bits[4]);
                break;


            case "IGNITION-STATUS":
                ignitionEvent(bits[1]);
                break;

            case "VOLTAGE":
                voltageEvent(bits[1], bits[2]);
                break;

            case "BUTTON-A":
            case "BUTTON-B":
            case "POWER-FAULT":
            case "TEMPERATURE":
            // The named button, fault and temperature events fall through to default and are only
            // logged.
            default:
                LOG.info("event received: %s", output);
                break;
        }
    }

    public void ignitionEvent(String value) {
        // Only the exact string "0" means low; any other text, such as "1", sets ignition high.
        GpioLevel ignition = "0".equals(value) ? GpioLevel.LOW : GpioLevel.HIGH;
        if (ignitionInput != null) {
            ignitionInput.setGpioLevel(ignition);
        }
    }

    public void voltageEvent(String event, String value) {
        LOG.info("voltage event: %s %s", event, value);
        if (voltageInput != null) {
            // Event words other than OK and LOW leave the sensor unchanged; the value field is
            // only logged.
            if ("OK".equals(event)) {
                voltageInput.setGpioLevel(GpioLevel.HIGH);
            }
            else if ("LOW".equals(event)) {
                voltageInput.setGpioLevel(GpioLevel.LOW);
            }
        }
    }

    @Override
    public BaseLocalSensor createSensorInput(IvrPlatformConfigDto.Sensor sensorConfig) {
        return createInput(sensorConfig.name, sensorConfig.data, sensorConfig.activeWhenHigh);
    }

    @Override
    public BaseLocalGpioOutput createGpioOutput(IvrPlatformConfigDto.Sensor output) {
        return null;
    }
}
