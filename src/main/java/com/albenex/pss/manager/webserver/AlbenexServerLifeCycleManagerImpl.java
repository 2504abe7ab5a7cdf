package com.albenex.pss.manager.webserver;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Registry of the checks the web server's life cycle consults. Each extension is a supplier asked
 * anew every time (the web server registers one that is true while the RTSP server is not enabled
 * and licensed). What the life cycle does with the answers is not shown by the tree; this keeps
 * the registered checks and answers whether any of them holds.
 */
public final class AlbenexServerLifeCycleManagerImpl {

    private static final List<BooleanSupplier> EXTENSIONS = new CopyOnWriteArrayList<>();

    private AlbenexServerLifeCycleManagerImpl() {
    }

    public static void registerExtension(BooleanSupplier extension) {
        EXTENSIONS.add(extension);
    }

    public static void unregisterExtension(BooleanSupplier extension) {
        EXTENSIONS.remove(extension);
    }

    /** True when any registered extension answers true now. */
    public static boolean anyExtensionActive() {
        for (BooleanSupplier e : EXTENSIONS) {
            if (e.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }
}
