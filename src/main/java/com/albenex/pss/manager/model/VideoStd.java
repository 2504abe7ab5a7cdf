package com.albenex.pss.manager.model;

/** SKELETON */
public enum VideoStd {
    DV_720P_25, NTSC, PAL;
}
