package com.albenex.pss.manager.model.delegate;

/** SKELETON */
public class LogicLoggerDelegate {
}
