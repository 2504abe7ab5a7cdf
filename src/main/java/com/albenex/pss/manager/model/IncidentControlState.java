package com.albenex.pss.manager.model;

/** SKELETON */
public enum IncidentControlState {
    CENTRE, GONE, LOCAL, SITE;
}
