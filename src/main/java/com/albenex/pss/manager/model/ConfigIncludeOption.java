package com.albenex.pss.manager.model;

/**
 * What a configuration export does with an item: include it, leave it out, or clear it on the
 * target.
 */
public enum ConfigIncludeOption {
    INCLUDE,
    DONTINCLUDE,
    CLEAR
}
