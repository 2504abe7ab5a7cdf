package com.albenex.pss.manager.model;

/** SKELETON */
public enum AudioStd {
    MP2;
}
