/*
 * Null-safe emptiness checks: a null collection or map counts as empty, so callers need no
 * separate null test.
 */
package com.albenex.pss.user.importer.tool.util;

import java.util.Collection;
import java.util.Map;

/**
 * Collection helpers of the user import tool.
 */
public final class CollectionUtil {

    private CollectionUtil() {
    }

    public static boolean isListNullOrEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isMapNullOrEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }
}
