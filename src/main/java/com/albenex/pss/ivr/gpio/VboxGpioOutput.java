/*
 * Output that forwards level changes to a controller-supplied callback; its Gpio enum maps address
 * names to the index strings the controller writes with.
 */
package com.albenex.pss.ivr.gpio;

import java.util.function.Consumer;

public class VboxGpioOutput extends BaseLocalGpioOutput {

    public enum Gpio {
        /**
         * DO1 to DO4 map to "0" to "3", and POE1 to POE4 map to "4" to "7".
         */
        DO1("0"),
        DO2("1"),
        DO3("2"),
        DO4("3"),
        POE1("4"),
        POE2("5"),
        POE3("6"),
        POE4("7");

        public String index;

        Gpio(String index) {
            this.index = index;
        }
    }

    private Consumer<Boolean> applyValue;

    public VboxGpioOutput(String name, boolean activeWhenHigh, Consumer<Boolean> applyValue) {
        super(name, activeWhenHigh);
        this.applyValue = applyValue;
    }

    @Override
    protected void applyValue(boolean value) {
        applyValue.accept(value);
    }
}
