package com.albenex.pss.manager.model.security;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;

import java.io.Serializable;
import java.util.Objects;

/**
 * One type of a stored certificate: a row of certificate_type_mapping, whose certificate_type
 * holds the ordinal of the type. Two mappings of the same type are equal, so a certificate's set
 * holds each type once.
 */
@Embeddable
public class StoredCertificateTypeMapping implements Serializable {
    private static final long serialVersionUID = 1L;

    private StoredCertificateType certificateType;

    protected StoredCertificateTypeMapping() {
    }

    public StoredCertificateTypeMapping(StoredCertificateType certificateType) {
        this.certificateType = certificateType;
    }

    @Enumerated(EnumType.ORDINAL)
    @Column(name = "certificate_type", nullable = false)
    public StoredCertificateType getCertificateType() {
        return certificateType;
    }

    protected void setCertificateType(StoredCertificateType certificateType) {
        this.certificateType = certificateType;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StoredCertificateTypeMapping other && certificateType == other.certificateType;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(certificateType);
    }
}
