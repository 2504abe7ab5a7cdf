/*
 * Common view of a local sensor: its name and type, a GpioValue and a nullable numeric value,
 * listener registration for changes, and shutdown.
 */
package com.albenex.pss.ivr.gpio;

import com.albenex.pss.ivr.IvrPlatformConfigDto;

public interface LocalSensor {
    void shutdown();

    String getName();

    String getDisplayName();

    IvrPlatformConfigDto.SensorType getType();

    GpioValue getGpioValue();

    Double getNumericValue();

    void addValueListener(LocalSensorValueListener listener);

    void removeValueListener(LocalSensorValueListener listener);
}
