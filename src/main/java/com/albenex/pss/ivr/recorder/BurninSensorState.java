/*
 * Snapshot of sensor and gauge readings with an epoch-millisecond timestamp; array positions
 * follow the order of a BurninFormatSensorCollection, so burn-in elements look values up by index.
 */
package com.albenex.pss.ivr.recorder;

import com.albenex.pss.ivr.gpio.GpioValue;
import com.albenex.pss.util.StringUtil;

import java.time.Instant;
import java.util.Arrays;

public class BurninSensorState {
    public long timestamp;
    public GpioValue[] sensorValues;
    public Double[] gaugeValues;

    private BurninSensorState() {
        // clone constructor
    }

    public BurninSensorState(long timestamp) {
        this.timestamp = timestamp;
    }

    public BurninSensorState(BurninFormatSensorCollection sensors) {
        timestamp = 0;
        sensorValues = new GpioValue[sensors.getSensors().length];
        // Sensors start as UNKNOWN, not null, so a switch on a value finds a constant; gauge slots
        // stay null until a reading is stored.
        Arrays.fill(sensorValues, GpioValue.UNKNOWN);

        gaugeValues = new Double[sensors.getGauges().length];
    }

    @Override
    public BurninSensorState clone() {
        // The copy gets fresh arrays and keeps the same timestamp.
        BurninSensorState c = new BurninSensorState();
        c.timestamp = timestamp;
        c.sensorValues = Arrays.copyOf(sensorValues, sensorValues.length);
        c.gaugeValues = Arrays.copyOf(gaugeValues, gaugeValues.length);
        return c;
    }

    @Override
    public String toString() {
        // The timestamp is printed as an Instant, followed by the sensor and gauge arrays.
        return String.format("%s %s / %s", Instant.ofEpochMilli(timestamp), StringUtil.cList(sensorValues), StringUtil.cList(gaugeValues));
    }
}
