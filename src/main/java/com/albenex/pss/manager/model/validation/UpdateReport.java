package com.albenex.pss.manager.model.validation;

/** SKELETON */
public class UpdateReport {
}
