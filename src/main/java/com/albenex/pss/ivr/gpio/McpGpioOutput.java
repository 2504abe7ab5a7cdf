/*
 * Output pin that applies its polarity, then passes the resulting physical level to a supplied
 * callback.
 */
package com.albenex.pss.ivr.gpio;

import java.util.function.Consumer;

public class McpGpioOutput extends BaseLocalGpioOutput
{
    public enum Gpio {
        EDO0("0"),
        EDO4("4");

        public String index;

        Gpio(String index) {
            this.index = index;
        }
    }

    private Consumer<Boolean> applyValue;

    public McpGpioOutput(String name, boolean activeWhenHigh, Consumer<Boolean> applyValue) {
        super(name, activeWhenHigh);
        this.applyValue = applyValue;
    }

    @Override
    protected void applyValue(boolean value) {
        // The callback receives value == activeWhenHigh, so with activeWhenHigh false, setting
        // true passes false and setting false passes true.
        applyValue.accept(value == activeWhenHigh);
    }
}
