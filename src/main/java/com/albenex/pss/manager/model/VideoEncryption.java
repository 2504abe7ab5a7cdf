package com.albenex.pss.manager.model;

import com.albenex.pss.manager.util.SecurityUtil;
import com.albenex.pss.util.Log;

/**
 * Sets up the cryptography the service uses for media and keys when it starts, and marks it as
 * stopped when the service quits.
 */
public final class VideoEncryption {

    private static final Log LOG = Log.makeLog();

    private static boolean initialised;

    private VideoEncryption() {
    }

    /**
     * Registers the crypto providers; calling it again does nothing more.
     */
    public static synchronized void initialise() {
        if (initialised) {
            return;
        }
        SecurityUtil.setupProviders();
        initialised = true;
        LOG.info("Video encryption initialised");
    }

    public static synchronized void shutdown() {
        initialised = false;
    }
}
