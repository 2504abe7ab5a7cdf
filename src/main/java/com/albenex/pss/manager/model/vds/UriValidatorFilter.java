package com.albenex.pss.manager.model.vds;

/** SKELETON */
public class UriValidatorFilter {
}
