package com.albenex.pss.mediaserver;

/**
 * Playback quality a client asks for. The ordinal is stored in the settings table
 * (default_playback_quality) and sent by clients offset by one, so constants are only ever added
 * at the end, apart from FULL_RES, whose insertion FixDefaultPlaybackQualityValue migrated.
 */
public enum PlayQuality {
    INVALID,
    FULL_RES,
    HIGHEST,
    STANDARD,
    LOW,
    LOWEST
}
