package com.albenex.pss.manager.model.monitor;

/** SKELETON */
public class GeneralSystemWarning {
}
