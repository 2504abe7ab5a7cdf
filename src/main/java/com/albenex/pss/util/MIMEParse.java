package com.albenex.pss.util;

import java.util.Locale;

/**
 * Comparing MIME types such as "application/json; charset=UTF-8".
 */
public class MIMEParse {

    /**
     * True if the two MIME types are the same type and subtype (ignoring case) and, with
     * matchParameters, have the same parameters (names ignoring case, values ignoring case and
     * quotes), in any order.
     */
    public static boolean mimeTypesMatch(String a, String b, boolean matchParameters) {
        if (a == null || b == null) {
            return false;
        }
        String[] pa = a.split(";");
        String[] pb = b.split(";");
        if (!pa[0].trim().equalsIgnoreCase(pb[0].trim())) {
            return false;
        }
        if (!matchParameters) {
            return true;
        }
        return parameters(pa).equals(parameters(pb));
    }

    private static java.util.Map<String, String> parameters(String[] parts) {
        java.util.Map<String, String> map = new java.util.TreeMap<>();
        for (int i = 1; i < parts.length; i++) {
            String p = parts[i].trim();
            if (p.isEmpty()) {
                continue;
            }
            int eq = p.indexOf('=');
            String name = (eq < 0 ? p : p.substring(0, eq)).trim().toLowerCase(Locale.ROOT);
            String value = eq < 0 ? "" : p.substring(eq + 1).trim();
            if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                value = value.substring(1, value.length() - 1);
            }
            map.put(name, value.toLowerCase(Locale.ROOT));
        }
        return map;
    }
}
