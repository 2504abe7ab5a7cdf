package com.albenex.pss.manager.model.selfservice;

/** SKELETON */
public class SelfServiceProfile {
}
