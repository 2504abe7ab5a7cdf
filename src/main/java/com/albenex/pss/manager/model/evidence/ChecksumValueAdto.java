package com.albenex.pss.manager.model.evidence;

/** SKELETON */
public class ChecksumValueAdto {
}
