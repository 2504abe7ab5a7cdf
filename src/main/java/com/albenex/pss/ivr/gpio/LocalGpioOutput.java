/*
 * Named output pin whose value is set as a boolean and read back as a nullable Boolean.
 */
package com.albenex.pss.ivr.gpio;

public interface LocalGpioOutput {
    String getName();

    void setValue(boolean value);

    Boolean getValue();
}
