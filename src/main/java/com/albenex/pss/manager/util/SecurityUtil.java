package com.albenex.pss.manager.util;

import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Security set-up for tools and the server.
 */
public class SecurityUtil {

    /** Adds the BouncyCastle provider, once. */
    public static synchronized void setupProviders() {
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }
}
