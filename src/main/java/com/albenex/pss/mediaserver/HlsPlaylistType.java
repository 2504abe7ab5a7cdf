package com.albenex.pss.mediaserver;

/**
 * Which HLS playlist a request asks for: the main (master) playlist, or the media playlist of the
 * video or the audio rendition.
 */
public enum HlsPlaylistType {
    MAIN,
    VIDEO,
    AUDIO
}
