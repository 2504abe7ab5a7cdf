package com.albenex.pss.mediaserver;

/**
 * How strictly browser playback requests are checked for signs of a video downloader (the
 * Sec-Fetch-Mode and Sec-Fetch-Dest headers), set in the playback policy.
 */
public enum VideoDownloaderProtection {
    /** requests without fetch metadata are rejected */
    STRICT,
    /** requests without fetch metadata pass; those with it must be video/audio fetches */
    DEFAULT,
    /** no check */
    LAX
}
