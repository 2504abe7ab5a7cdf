/*
 * Factory for a controller's sensors and outputs plus cleanup; GpsIoController returns null for
 * configs it does not handle.
 */
package com.albenex.pss.ivr.gpio;

import com.albenex.pss.ivr.IvrPlatformConfigDto;

public interface IOController {
    LocalSensor createSensorInput(IvrPlatformConfigDto.Sensor sensorConfig);

    BaseLocalGpioOutput createGpioOutput(IvrPlatformConfigDto.Sensor output);

    void shutdown();
}
