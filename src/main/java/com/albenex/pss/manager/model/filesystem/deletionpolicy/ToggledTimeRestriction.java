package com.albenex.pss.manager.model.filesystem.deletionpolicy;

/** SKELETON */
public class ToggledTimeRestriction {
}
