package com.albenex.pss.util;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Atomic references that carry a name (shown by toString, so that they can be told apart in
 * logs and debuggers).
 */
public class AtomicUtil {

    public static <T> AtomicReference<T> makeAtomicReference(String name, T initialValue) {
        return new AtomicReference<>(initialValue) {
            private static final long serialVersionUID = 1L;

            @Override
            public String toString() {
                return name + "=" + get();
            }
        };
    }
}
