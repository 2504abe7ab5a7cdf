package com.albenex.pss.util;

import java.util.concurrent.ThreadLocalRandom;

/**
 * Number helpers: null-safe equality, port checks, checked narrowing and random values.
 */
public class NumberUtil {

    /** Equal values (whole numbers compare by value whatever their type); two nulls are equal. */
    public static boolean areEqual(Number a, Number b) {
        if (a == null || b == null) {
            return a == b;
        }
        if (isWhole(a) && isWhole(b)) {
            return a.longValue() == b.longValue();
        }
        return a.equals(b);
    }

    private static boolean isWhole(Number n) {
        return n instanceof Long || n instanceof Integer || n instanceof Short || n instanceof Byte;
    }

    /** True for a TCP/UDP port number, 1 to 65535. */
    public static boolean isValidPort(int port) {
        return port > 0 && port <= 65535;
    }

    /** The value as an int; throws ArithmeticException if it does not fit. */
    public static int safeToInt(long value) {
        return Math.toIntExact(value);
    }

    /** A random value from min to max, both included. */
    public static long randomLong(long min, long max) {
        if (max <= min) {
            return min;
        }
        return ThreadLocalRandom.current().nextLong(min, max + 1);
    }
}
