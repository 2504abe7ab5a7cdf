/*
 * Creates sensors that draw on GPS data. A config whose data is GPS_SPD yields a speed sensor,
 * which is registered with the shared GPS source and recorded here. shutdown unregisters every
 * recorded sensor. Any other data value, and any output request, returns null.
 */
package com.albenex.pss.ivr.gpio;

import com.albenex.pss.ivr.IvrPlatformConfigDto;
import com.albenex.pss.ivr.gps.LocalGpsSource;
import com.albenex.pss.ivr.gps.LocalGpsSourceParsedNmeaListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

public class GpsIoController implements IOController {
    private ScheduledExecutorService executor;
    private LocalGpsSource gpsSource;
    private List<LocalGpsSourceParsedNmeaListener> parsedNmeaListeners;

    public GpsIoController(ScheduledExecutorService executor, LocalGpsSource gpsSource) {
        this.parsedNmeaListeners = new ArrayList<>();
        this.executor = executor;
        this.gpsSource = gpsSource;
    }

    @Override
    public LocalSensor createSensorInput(IvrPlatformConfigDto.Sensor sensorConfig) {
        switch (sensorConfig.data) {
        case "GPS_SPD":
            GpsSpeedSensor input = new GpsSpeedSensor(executor, sensorConfig.name, sensorConfig.displayName, sensorConfig.units);
            addGpsListener(input);
            return input;
        default:
            return null;
        }
    }

    @Override
    public BaseLocalGpioOutput createGpioOutput(IvrPlatformConfigDto.Sensor output) {
        return null;
    }

    private void addGpsListener(LocalGpsSourceParsedNmeaListener listener) {
        // The local list is kept so that shutdown removes exactly the listeners this controller
        // added to the source.
        parsedNmeaListeners.add(listener);
        gpsSource.addParsedListener(listener);
    }

    @Override
    public void shutdown() {
        for (LocalGpsSourceParsedNmeaListener input: parsedNmeaListeners) {
            // Only the listener registrations are removed here; the sensors themselves are not
            // shut down.
            gpsSource.removeParsedListener(input);
        }
    }
}
