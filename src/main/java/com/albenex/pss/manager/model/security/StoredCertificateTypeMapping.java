package com.albenex.pss.manager.model.security;

/** SKELETON */
public class StoredCertificateTypeMapping {
}
