package com.albenex.pss.manager.model;

/** SKELETON */
public enum OffsiteServiceType {
    AUROR, BOX, EVIDENCE_COM, NONE;
}
