package com.albenex.pss.manager.model;

/** SKELETON */
public enum VideoFileSortOrder {
    DOWNLOADTIME_DESC, RANDOM, STARTTIME_ASC, STARTTIME_DESC;
}
