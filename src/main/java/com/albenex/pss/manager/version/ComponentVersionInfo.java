package com.albenex.pss.manager.version;

/**
 * The version and commit of a {@link VmexComponent}; either may be null when not known.
 */
public record ComponentVersionInfo(String commit, String version) {

    public static final ComponentVersionInfo UNKNOWN = new ComponentVersionInfo(null, null);
}
