package com.albenex.pss.manager.auth;

/** SKELETON */
public class MacOSSystemAuthUtil {
}
