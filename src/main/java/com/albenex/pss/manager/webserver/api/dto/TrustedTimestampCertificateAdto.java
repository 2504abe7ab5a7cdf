/*
 * Holds a timestamp certificate authority's details in public fields, and the full constructor
 * copies each of its eleven arguments into the field of the same name, without checks.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.security.StoredCertificateType;

import java.time.Instant;

/**
 * Web API JSON for a certificate authority trusted for timestamps: its identity, validity and
 * names, and what the caller may do with it.
 */
public class TrustedTimestampCertificateAdto {

    public Long id;
    public StoredCertificateType type;
    public String thumbprint;
    public Instant creationTime;
    public Instant validFrom;
    public Instant validTo;
    /**
     * Set by the caller as given; nothing here derives it from validTo or the current time.
     */
    public boolean expired;
    public boolean selfSigned;
    public VmCertificateDistinguishedNameAdto subject;
    public VmCertificateDistinguishedNameAdto issuer;
    public String allowedActions;

    /**
     * Leaves every object field null and both flags false.
     */
    public TrustedTimestampCertificateAdto() {
    }

    /**
     * Subject and issuer may be the same name for a self-signed certificate, but this constructor
     * does not check that they match selfSigned.
     */
    public TrustedTimestampCertificateAdto(Long id, StoredCertificateType type, String thumbprint, Instant creationTime,
            Instant validFrom, Instant validTo, boolean expired, boolean selfSigned,
            VmCertificateDistinguishedNameAdto subject, VmCertificateDistinguishedNameAdto issuer, String allowedActions) {
        this.id = id;
        this.type = type;
        this.thumbprint = thumbprint;
        this.creationTime = creationTime;
        this.validFrom = validFrom;
        this.validTo = validTo;
        this.expired = expired;
        this.selfSigned = selfSigned;
        this.subject = subject;
        this.issuer = issuer;
        this.allowedActions = allowedActions;
    }
}
