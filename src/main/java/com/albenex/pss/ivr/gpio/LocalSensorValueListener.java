/*
 * Callbacks a sensor invokes when its GpioValue or its nullable numeric value changes.
 */
package com.albenex.pss.ivr.gpio;

public interface LocalSensorValueListener {
    void gpioValueChanged(GpioValue value);

    void numericValueChanged(Double value);
}
