package com.albenex.pss.user.importer.tool.web.client.util;

import java.util.Locale;

/**
 * String helpers of the user import tool.
 */
public final class StringsUtil {

    private StringsUtil() {
    }

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isEmpty(String s) {
        return isNullOrEmpty(s);
    }

    public static boolean isNullOrWhiteSpace(String s) {
        return s == null || s.isBlank();
    }

    public static boolean areEqual(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean areEqualIgnoringCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    /**
     * Lower case (root locale) and trimmed; null stays null.
     */
    public static String toLowerCaseAndTrim(String s) {
        return s == null ? null : s.toLowerCase(Locale.ROOT).trim();
    }

    /**
     * Lower case with every whitespace character removed; null stays null.
     */
    public static String toLowerCaseTrimAndRemoveSpaces(String s) {
        return s == null ? null : s.toLowerCase(Locale.ROOT).replaceAll("\\s+", "");
    }

    /**
     * Trimmed, or null when that leaves nothing.
     */
    public static String trimToNull(String s) {
        if (s == null) {
            return null;
        }
        String trimmed = s.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    /**
     * The text cut to at most maxLength characters; null stays null.
     */
    public static String truncate(String s, int maxLength) {
        return s == null || s.length() <= maxLength ? s : s.substring(0, maxLength);
    }

    /**
     * The text with all but its first and last character replaced by '*', for logs when
     * anonymising is on; "**" for one or two characters, null stays null.
     */
    public static String mask(String value) {
        if (value == null || value.length() <= 2) {
            return value == null ? null : "**";
        }
        return value.charAt(0) + "*".repeat(value.length() - 2) + value.charAt(value.length() - 1);
    }

    public static String join(Object[] values, String separator) {
        StringBuilder sb = new StringBuilder();
        if (values != null) {
            for (int i = 0; i < values.length; i++) {
                if (i > 0) {
                    sb.append(separator);
                }
                sb.append(values[i]);
            }
        }
        return sb.toString();
    }
}
