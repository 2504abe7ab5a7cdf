/*
 * Holds the address strings that configuration data is matched against; each value equals its
 * constant's name.
 */
package com.albenex.pss.ivr.gpio;

public class SensorAddress {
    /**
     * As static final String literals these are compile-time constants, which lets the controllers
     * use them as switch labels; VboxGpioInput relies on the text matching its Gpio names.
     */
    public static final String IGN = "IGN";
    public static final String DI1 = "DI1";
    public static final String DI2 = "DI2";
    public static final String DI3 = "DI3";
    public static final String DI4 = "DI4";
    public static final String LOW_VBAT = "LOW_VBAT";
    public static final String VBAT = "VBAT";
    public static final String GPS_SPD = "GPS_SPD";
    public static final String EDI1 = "EDI1";
    public static final String EDI2 = "EDI2";
    public static final String EDI3 = "EDI3";
    public static final String EDI5 = "EDI5";
    public static final String EDI6 = "EDI6";
    public static final String EDI7 = "EDI7";
}
