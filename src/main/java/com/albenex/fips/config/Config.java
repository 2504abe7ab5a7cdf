package com.albenex.fips.config;

/**
 * A piece of proxy configuration that can say whether it is complete enough to be used.
 */
public interface Config {

    /** @return true when the settings are usable */
    boolean valid();
}
