package com.albenex.pss.manager.model.custom_fields;

/** SKELETON */
public class CustomTimestampField {
}
