/*
 * Builds evaluable expressions for sensor levels and named events, looks up sensors by name, and
 * registers listeners for groups of expressions; bad input raises InvalidGpioExpressionException.
 */
package com.albenex.pss.ivr.gpio;

public interface GpioExpressionManager {
    public interface Expression {
        GpioValue eval();
    }

    Expression getLevel(String sensorName, Boolean activeWhenHigh) throws InvalidGpioExpressionException;

    Expression getEvent(String name) throws InvalidGpioExpressionException;

    LocalSensor findSensor(String name);

    void addListener(GpioExpressionListener listener, Expression... expressions);

    void removeListener(GpioExpressionListener listener);
}
