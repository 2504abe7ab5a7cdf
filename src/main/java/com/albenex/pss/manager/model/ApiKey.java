/*
 * Persisted API credential: a name, a key and secret that are generated securely when not
 * supplied, a key role that may defer to a linked PssRole, an optional expiry and an optional
 * security token. Every public constructor funnels into the seven-argument one, which applies the
 * defaults. hasExpired compares the expiry with the clock, and generateKeyAuditMessage builds a
 * colon-led text fragment describing the key.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity;
import com.albenex.pss.manager.logic.audit.AuditField;
import com.albenex.pss.manager.logic.audit.AuditIdentifier;
import com.albenex.pss.manager.metadata.JsonRedact;
import com.albenex.pss.manager.model.users.PssRole;
import com.albenex.pss.util.StringUtil;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;
import jakarta.persistence.Transient;
import jakarta.persistence.UniqueConstraint;
import jakarta.validation.constraints.NotNull;

import java.sql.Types;
import java.util.Date;

import org.hibernate.annotations.JdbcTypeCode;

@Entity
@Table(uniqueConstraints = @UniqueConstraint(columnNames = "api_key"))
@AuditField(eventType = AuditEntry.EventType.API_KEY_UPDATE)
public class ApiKey extends SerializableHibernateEntity {
    private static final long serialVersionUID = 1L;

    private static final int DEFAULT_KEY_SIZE = 16;
    private static final int DEFAULT_SECRET_SIZE = 32;

    /**
     * Shared instance with no PssRole; its key and secret are non-null, so they are kept as given
     * and no random values are generated.
     */
    public static final ApiKey LegacyPssKey = new ApiKey("legacy-pss2-key", ApiKeyRole.CAMERA_AGENT, null, "", "", false);

    @AuditIdentifier
    private String name;
    private String key;
    @JsonRedact
    private String secret;
    private ApiKeyRole keyRole;
    private Date expiryTimeStamp;
    private PssRole role;
    private boolean audit;
    /**
     * The main constructor stores a blank token as null, but setSecurityToken stores whatever it
     * receives.
     */
    @JsonRedact
    public String securityToken;

    protected ApiKey() {
    }

    /**
     * Delegates without a security token, so securityToken ends up null.
     */
    public ApiKey(String name, ApiKeyRole keyRole, PssRole role, String key, String secret, boolean audit) {
        this(name, keyRole, role, key, secret, audit, null);
    }

    public ApiKey(String name, ApiKeyRole keyRole, PssRole role, String key, String secret, boolean audit,
            String securityToken) {
        this.name = name;
        // Only null triggers generation, with 16 as the key size argument and 32 for the secret;
        // any non-null value, empty included, is kept.
        this.key = (key != null) ? key : StringUtil.generateSecureRandom(DEFAULT_KEY_SIZE);
        this.secret = (secret != null) ? secret : StringUtil.generateSecureRandom(DEFAULT_SECRET_SIZE);
        this.keyRole = keyRole;
        this.role = role;
        this.audit = audit;
        this.securityToken = StringUtil.isEmpty(securityToken) ? null : securityToken;
    }

    /**
     * A null size passes null on, and the delegate then uses the default size. For example,
     * keySize 8 and secretSize null give a key generated with size 8 and a secret with size 32.
     * Audit is always false here.
     */
    public ApiKey(String name, ApiKeyRole keyRole, PssRole role, Integer keySize, Integer secretSize) {
        this(name, keyRole, role, (keySize == null) ? null : StringUtil.generateSecureRandom(keySize), (secretSize == null) ? null : StringUtil.generateSecureRandom(secretSize), false);
    }

    @JdbcTypeCode(Types.CLOB)
    @NotNull
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Stored in column api_key, which the table's unique constraint makes unique across all keys.
     */
    @Column(name = "api_key", length = 255)
    @NotNull
    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    @JdbcTypeCode(Types.CLOB)
    @NotNull
    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    /**
     * Persisted in a column named role; the PssRole link uses pss_role_id instead.
     */
    @NotNull
    @Column(name = "role")
    public ApiKeyRole getKeyRole() {
        return keyRole;
    }

    public void setKeyRole(ApiKeyRole keyRole) {
        this.keyRole = keyRole;
    }

    @Temporal(TemporalType.TIMESTAMP)
    public Date getExpiryTimeStamp() {
        return expiryTimeStamp;
    }

    public void setExpiryTimeStamp(Date expiryTimeStamp) {
        this.expiryTimeStamp = expiryTimeStamp;
    }

    /**
     * A null expiry never expires; otherwise the key is expired from the expiry millisecond on, so
     * expiry 1000 and clock 1000 gives true.
     */
    @Transient
    public boolean hasExpired() {
        return expiryTimeStamp != null && System.currentTimeMillis() >= expiryTimeStamp.getTime();
    }

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "pss_role_id", nullable = true)
    public PssRole getRole() {
        return role;
    }

    public void setRole(PssRole role) {
        this.role = role;
    }

    public boolean getAudit() {
        return audit;
    }

    public void setAudit(boolean audit) {
        this.audit = audit;
    }

    @JdbcTypeCode(Types.CLOB)
    public String getSecurityToken() {
        return securityToken;
    }

    public void setSecurityToken(String securityToken) {
        this.securityToken = securityToken;
    }

    public String generateKeyAuditMessage() {
        // For USES_SYSTEM_ROLE the linked PssRole's name is shown in place of the enum value; the
        // expiry is appended only when one is set.
        String s = ": name=" + name + ", role=" + ((keyRole != ApiKeyRole.USES_SYSTEM_ROLE) ? keyRole : role.getName());
        if(expiryTimeStamp != null) {
            s += ", expiry=" + expiryTimeStamp;
        }

        return s;
    }
}
