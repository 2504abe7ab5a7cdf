package com.albenex.pss.manager.util;

/**
 * What to do about the permissions of the configuration and database folders at start-up.
 */
public enum DirPermissionCheckPolicy {
    /** Do not check the permissions. */
    IGNORE_ALL,
    /** Check and try to fix every problem, carrying on if a fix fails. */
    BEST_EFFORT_FIX_ALL,
    /** Check, fix every problem and fail if the folder is still not secure. */
    SECURE_FIX_ALL,
    /** Check, fix only minor problems and fail if the folder is still not secure. */
    SECURE_FIX_MINOR
}
