package com.albenex.pss.ivr.recorder;

import com.albenex.pss.ivr.gpio.LocalSensor;

import java.util.Arrays;

/**
 * The sensors (on/off inputs) and gauges (numeric inputs) a burn-in format shows, in the order
 * its elements index them. Two collections with the same sensors and gauges in the same order are
 * equal, so formats showing the same inputs can share one sensor history.
 */
public class BurninFormatSensorCollection {
    private final LocalSensor[] sensors;
    private final LocalSensor[] gauges;

    public BurninFormatSensorCollection(LocalSensor[] sensors, LocalSensor[] gauges) {
        this.sensors = sensors;
        this.gauges = gauges;
    }

    public LocalSensor[] getSensors() {
        return sensors;
    }

    public LocalSensor[] getGauges() {
        return gauges;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof BurninFormatSensorCollection)) {
            return false;
        }
        BurninFormatSensorCollection other = (BurninFormatSensorCollection) o;
        return Arrays.equals(sensors, other.sensors) && Arrays.equals(gauges, other.gauges);
    }

    @Override
    public int hashCode() {
        return 31 * Arrays.hashCode(sensors) + Arrays.hashCode(gauges);
    }
}
