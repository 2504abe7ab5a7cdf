/*
 * Kinds of overlay; the formatter and writer factories switch over all three, so adding one needs
 * cases there.
 */
package com.albenex.pss.mediaserver.metadata;

public enum MetadataOverlayType {
    UNKNOWN,
    BURNIN,
    M500
}
