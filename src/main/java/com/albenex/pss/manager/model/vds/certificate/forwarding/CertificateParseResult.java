package com.albenex.pss.manager.model.vds.certificate.forwarding;

/** SKELETON */
public class CertificateParseResult {
}
