package com.albenex.pss.manager.logic.device;

import java.util.Locale;

/**
 * Chassis types as devices report them (board option identifiers such as "standard_slim") turned
 * into text for people: separators become spaces and the first letter is capitalised. No names are
 * mapped individually.
 */
public final class ChassisTypeUtil {

    private ChassisTypeUtil() {
    }

    public static String getUserReadableChassisType(String chassisType) {
        if (chassisType == null) {
            return null;
        }
        String text = chassisType.trim().replace('_', ' ').replace('-', ' ').replaceAll("\\s+", " ");
        if (text.isEmpty()) {
            return text;
        }
        return text.substring(0, 1).toUpperCase(Locale.ROOT) + text.substring(1);
    }
}
