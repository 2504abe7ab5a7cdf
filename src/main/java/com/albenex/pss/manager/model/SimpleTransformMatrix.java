package com.albenex.pss.manager.model;

/** SKELETON */
public enum SimpleTransformMatrix {
    HFLIP, IDENT;
}
