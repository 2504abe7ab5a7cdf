package com.albenex.pss.manager.model;

/** SKELETON */
public class SettingsValidator {
    public static class SettingsUpdateReport {
    }
}
