package com.albenex.pss.user.importer.tool.web.client.util;

import java.util.Objects;

/**
 * Null-safe object helpers of the user import tool.
 */
public final class ObjectUtil {

    private ObjectUtil() {
    }

    public static boolean areEqual(Object a, Object b) {
        return Objects.equals(a, b);
    }

    /**
     * The object's hash code, 0 for null.
     */
    public static int hashCode(Object o) {
        return Objects.hashCode(o);
    }

    /**
     * True only for Boolean.TRUE; null counts as false.
     */
    public static boolean isTrue(Boolean b) {
        return Boolean.TRUE.equals(b);
    }
}
