package com.albenex.pss.util;

/**
 * Converts the battery thermistor reading of a VB300-generation body camera (its charge log's
 * temperature column, in millivolts) to degrees Celsius. The thermistor is an NTC in a divider
 * under a fixed pull-up resistor from a reference voltage, so the reading falls as the temperature
 * rises; the resistance follows the beta equation.
 * The divider's reference, pull-up and the NTC's constants are those of a 10 kOhm, beta 3435 K
 * battery thermistor on a 1.8 V rail with a 10 kOhm pull-up.
 */
public class VB300TemperatureUtil {

    private static final double REFERENCE_MV = 1800.0;
    private static final double PULL_UP_OHMS = 10000.0;
    private static final double NTC_R25_OHMS = 10000.0;
    private static final double NTC_BETA_K = 3435.0;
    private static final double KELVIN_AT_0C = 273.15;
    private static final double KELVIN_AT_25C = KELVIN_AT_0C + 25.0;

    /**
     * The temperature in degrees Celsius for a thermistor reading in millivolts, rounded to a tenth
     * of a degree. Readings at or beyond the ends of the divider's range (a shorted or missing
     * thermistor) are taken as the nearest reading inside it.
     */
    public static double voltageToTemp(int mV) {
        double v = Math.max(1.0, Math.min(REFERENCE_MV - 1.0, mV));
        // Divider: v = ref * r / (r + pullUp), so r = pullUp * v / (ref - v).
        double resistance = PULL_UP_OHMS * v / (REFERENCE_MV - v);
        double kelvin = 1.0 / (1.0 / KELVIN_AT_25C + Math.log(resistance / NTC_R25_OHMS) / NTC_BETA_K);
        return Math.round((kelvin - KELVIN_AT_0C) * 10.0) / 10.0;
    }
}
