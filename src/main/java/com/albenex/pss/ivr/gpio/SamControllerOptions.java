/*
 * Builds extra command-line arguments for the events process from optional settings.
 */
package com.albenex.pss.ivr.gpio;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SamControllerOptions {
    public Integer lowVoltageThreshold;

    public String[] toArgs() {
        List<String> args = new ArrayList<>();
        // A null threshold adds nothing and toArgs returns an empty array; a threshold of 11
        // yields "--voltage-low", "11".
        if (lowVoltageThreshold != null) args.addAll(Arrays.asList("--voltage-low", Integer.toString(lowVoltageThreshold)));
        return args.toArray(new String[args.size()]);
    }
}
