/*
 * JPA entity for one stored consent: a unique, never-updated key of up to 64 characters and the
 * consent payload as a non-null CLOB. Unlike the authorization entity it has no lookup columns, so
 * lookups go through the key alone.
 */
package com.albenex.pss.oidc.persistence;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

@Entity
@Table(name = "oidc_consent")
@Access(AccessType.PROPERTY)
public class OidcConsentRecord extends SerializableHibernateEntity {
    private static final long serialVersionUID = 1L;

    private String consentKey;
    private String payload;

    @Column(name = "consent_key", nullable = false, unique = true, updatable = false, length = 64)
    public String getConsentKey() { return consentKey; }
    public void setConsentKey(String consentKey) { this.consentKey = consentKey; }

    @JdbcTypeCode(SqlTypes.CLOB)
    @Column(name = "payload", nullable = false)
    public String getPayload() { return payload; }
    public void setPayload(String payload) { this.payload = payload; }
}
