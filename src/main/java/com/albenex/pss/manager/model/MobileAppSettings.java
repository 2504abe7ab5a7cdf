package com.albenex.pss.manager.model;

/** SKELETON */
public class MobileAppSettings {
}
