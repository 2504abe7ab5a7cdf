package com.albenex.pss.manager.webserver.api;

/**
 * Which thumbnail a media listing includes for each item: none, a single image, or a gallery of
 * images across the item.
 */
public enum ThumbnailMode {
    NONE,
    SINGLE,
    GALLERY
}
