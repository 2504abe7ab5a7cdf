package com.albenex.pss.manager.model.calipsa;

/** SKELETON */
public class RedactionProject {
}
