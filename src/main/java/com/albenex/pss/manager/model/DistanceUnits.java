package com.albenex.pss.manager.model;

/**
 * The units distances and speeds are shown in on maps. Stored by ordinal, so the order must not
 * change.
 */
public enum DistanceUnits {
    METRIC
}
