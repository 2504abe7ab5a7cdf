package com.albenex.pss.manager.model.msiportal;

/** SKELETON */
public class PendoConfigAdto {
}
