/*
 * Output whose level changes are handed to a callback supplied by its controller, so the actual
 * write happens in the controller.
 */
package com.albenex.pss.ivr.gpio;

import java.util.function.Consumer;

public class PiIvrGpioOutput extends BaseLocalGpioOutput {

    private Consumer<Boolean> applyValue;

    public PiIvrGpioOutput(String name, boolean activeWhenHigh, Consumer<Boolean> applyValue) {
        super(name, activeWhenHigh);
        this.applyValue = applyValue;
    }

    @Override
    protected void applyValue(boolean value) {
        applyValue.accept(value);
    }
}
