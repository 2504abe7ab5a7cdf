/*
 * JPA entity for one stored authorization row: the serialized authorization sits in a CLOB payload
 * beside lookup columns that can be searched without reading it. Each hash column and the expiry
 * column has its own index, so rows can be found by state, code, access token or ID token hash, or
 * selected by expiry.
 */
package com.albenex.pss.oidc.persistence;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Index;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

@Entity
@Table(name = "oidc_authorization",
        indexes = {
                @Index(name = "oidc_authorization_state_idx", columnList = "state_hash"),
                @Index(name = "oidc_authorization_code_idx", columnList = "code_hash"),
                @Index(name = "oidc_authorization_access_idx", columnList = "access_token_hash"),
                @Index(name = "oidc_authorization_id_token_idx", columnList = "id_token_hash"),
                @Index(name = "oidc_authorization_expiry_idx", columnList = "expires_at")
        },
        uniqueConstraints = @UniqueConstraint(columnNames = "authorization_key"))
@Access(AccessType.PROPERTY)
public class OidcAuthorizationRecord extends SerializableHibernateEntity {
    private static final long serialVersionUID = 1L;

    private String authorizationKey;
    private String payload;
    private String stateHash;
    private String codeHash;
    private String accessTokenHash;
    private String idTokenHash;
    private long expiresAt;

    // Unique across the table and fixed once inserted; at most 64 characters, like every hash
    // column.
    @Column(name = "authorization_key", nullable = false, updatable = false, length = 64)
    public String getAuthorizationKey() { return authorizationKey; }
    public void setAuthorizationKey(String authorizationKey) { this.authorizationKey = authorizationKey; }

    // Mapped as a non-null CLOB rather than a bounded text column.
    @JdbcTypeCode(SqlTypes.CLOB)
    @Column(name = "payload", nullable = false)
    public String getPayload() { return payload; }
    public void setPayload(String payload) { this.payload = payload; }

    // Nullable, since an authorization need not have a state, code or token yet.
    @Column(name = "state_hash", length = 64)
    public String getStateHash() { return stateHash; }
    public void setStateHash(String stateHash) { this.stateHash = stateHash; }

    @Column(name = "code_hash", length = 64)
    public String getCodeHash() { return codeHash; }
    public void setCodeHash(String codeHash) { this.codeHash = codeHash; }

    @Column(name = "access_token_hash", length = 64)
    public String getAccessTokenHash() { return accessTokenHash; }
    public void setAccessTokenHash(String accessTokenHash) { this.accessTokenHash = accessTokenHash; }

    @Column(name = "id_token_hash", length = 64)
    public String getIdTokenHash() { return idTokenHash; }
    public void setIdTokenHash(String idTokenHash) { this.idTokenHash = idTokenHash; }

    // A primitive long, so it is never null and an unset value reads as 0.
    @Column(name = "expires_at", nullable = false)
    public long getExpiresAt() { return expiresAt; }
    public void setExpiresAt(long expiresAt) { this.expiresAt = expiresAt; }
}
