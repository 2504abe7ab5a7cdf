/*
 * Persists a remote site account and its per-site settings for the VDS feature: owning
 * basestation, identifier, display name, password hash, lifecycle state, footage and metadata
 * fetch modes, bandwidth rule and site secret. Passwords are stored only as hashes produced
 * through PasswordStorage. Callers apply edits through the update methods, which change only the
 * fields that differ and report whether anything changed. The compute methods turn a DEFAULT mode
 * into the global default the caller passes in. Hibernate reads the annotations on the getters, so
 * the getters define the mapping.
 */
package com.albenex.pss.manager.model.vds;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity;
import com.albenex.pss.manager.auth.Credentials;
import com.albenex.pss.manager.metadata.JsonRedact;
import com.albenex.pss.manager.metadata.JsonRedactionAction;
import com.albenex.pss.manager.model.Basestation;
import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.PasswordStorage;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;
import jakarta.persistence.Transient;
import jakarta.validation.constraints.NotNull;

import java.sql.Types;
import java.util.Comparator;
import java.util.Date;

import org.hibernate.annotations.JdbcTypeCode;

@Entity
public class VdsSiteAccount extends SerializableHibernateEntity {
    private static final long serialVersionUID = -5551801293986671889L;

    /**
     * Orders accounts by name with String.compareTo, so the order is case-sensitive and a null
     * name throws NullPointerException.
     */
    public static final Comparator<VdsSiteAccount> NAME_COMPARATOR = new Comparator<VdsSiteAccount>() {
        @Override
        public int compare(VdsSiteAccount o1, VdsSiteAccount o2) {
            return o1.name.compareTo(o2.name);
        }
    };

    /**
     * DELETED is a soft delete: the row stays and only the state changes.
     */
    public enum VdsSiteState {
        ENABLED,
        DISABLED,
        DELETED;
    }

    /**
     * DEFAULT defers to the global setting through computeMetadataFetchMode. ON and OFF override
     * it for this site.
     */
    public enum MetadataFetchMode {
        DEFAULT,
        ON,
        OFF;
    }

    private Basestation basestation;
    private String identifier;
    private String name;
    /**
     * Redacted to an ellipsis when the entity is written out as JSON.
     */
    @JsonRedact(action = JsonRedactionAction.ELLIPSIS)
    private String passwordHash;
    private VdsSiteState state;
    private Settings.AutoFetchFootageMode autoFetchFootageMode;
    private boolean deleteFootageAfterUpload;
    private VdsSiteBandwidthRule bandwidthRule;
    /**
     * Hidden entirely when the entity is written out as JSON.
     */
    @JsonRedact(action = JsonRedactionAction.HIDE)
    private byte[] siteSecret;
    /**
     * Set only by update when the state actually changes. Neither constructor sets it.
     */
    private Date lastStateChangeTime;
    private MetadataFetchMode metadataFetchMode;

    public VdsSiteAccount() {
    }

    /**
     * Hashes the credentials at once, so no plain password is kept. Both modes start as DEFAULT
     * and deleteFootageAfterUpload starts as false.
     */
    public VdsSiteAccount(Basestation basestation, String identifier, String name, Credentials credentials,
            VdsSiteState state) {
        this();
        this.basestation = basestation;
        this.identifier = identifier;
        this.name = name;
        setPassword(credentials);
        this.state = state;
        autoFetchFootageMode = Settings.AutoFetchFootageMode.DEFAULT;
        metadataFetchMode = MetadataFetchMode.DEFAULT;
    }

    /**
     * Copies the settings but not lastStateChangeTime. The siteSecret array is shared, not cloned,
     * so changing its bytes affects both objects.
     */
    public VdsSiteAccount(VdsSiteAccount copyFrom) {
        basestation = copyFrom.basestation;
        identifier = copyFrom.identifier;
        name = copyFrom.name;
        passwordHash = copyFrom.passwordHash;
        state = copyFrom.state;
        autoFetchFootageMode = copyFrom.autoFetchFootageMode;
        deleteFootageAfterUpload = copyFrom.deleteFootageAfterUpload;
        bandwidthRule = copyFrom.bandwidthRule;
        siteSecret = copyFrom.siteSecret;
        metadataFetchMode = copyFrom.metadataFetchMode;
    }

    @JdbcTypeCode(Types.CLOB)
    @NotNull
    public String getIdentifier() {
        return identifier;
    }

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "basestation_id", nullable = true)
    public Basestation getBasestation() {
        return basestation;
    }

    @JdbcTypeCode(Types.CLOB)
    @NotNull
    public String getPasswordHash() {
        return passwordHash;
    }

    @JdbcTypeCode(Types.CLOB)
    @NotNull
    public String getName() {
        return name;
    }

    public VdsSiteState getState() {
        return state;
    }

    public void setBasestation(Basestation basestation) {
        this.basestation = basestation;
    }

    protected void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public final void setPasswordHash(String hash) {
        passwordHash = hash;
    }

    protected void setName(String name) {
        this.name = name;
    }

    public void setState(VdsSiteState state) {
        this.state = state;
    }

    @NotNull
    public Settings.AutoFetchFootageMode getAutoFetchFootageMode() {
        return autoFetchFootageMode;
    }

    public void setAutoFetchFootageMode(Settings.AutoFetchFootageMode autoFetchFootageMode) {
        this.autoFetchFootageMode = autoFetchFootageMode;
    }

    public boolean getDeleteFootageAfterUpload() {
        return deleteFootageAfterUpload;
    }

    public void setDeleteFootageAfterUpload(boolean deleteFootageAfterUpload) {
        this.deleteFootageAfterUpload = deleteFootageAfterUpload;
    }

    @ManyToOne(targetEntity = VdsSiteBandwidthRule.class, fetch = FetchType.LAZY)
    @JoinColumn(name = "bandwidth_rule")
    public VdsSiteBandwidthRule getBandwidthRule() {
        return bandwidthRule;
    }

    public void setBandwidthRule(VdsSiteBandwidthRule bandwidthRule) {
        this.bandwidthRule = bandwidthRule;
    }

    public byte[] getSiteSecret() {
        return siteSecret;
    }

    public void setSiteSecret(byte[] siteSecret) {
        this.siteSecret = siteSecret;
    }

    @Temporal(value = TemporalType.TIMESTAMP)
    public Date getLastStateChangeTime() {
        return lastStateChangeTime;
    }

    public void setLastStateChangeTime(Date lastStateChangeTime) {
        this.lastStateChangeTime = lastStateChangeTime;
    }

    /**
     * Static so that callers can hash credentials without an instance, for example to compare with
     * stored hashes.
     */
    public static String createPasswordHash(Credentials credentials) {
        return PasswordStorage.createPasswordHash(credentials);
    }

    @Transient
    public final void setPassword(Credentials credentials) {
        setPasswordHash(createPasswordHash(credentials));
    }

    /**
     * Checks the supplied credentials against the stored (salted) hash; a null stored hash throws.
     */
    @Transient
    public boolean isPasswordCorrect(Credentials credentials) {
        return PasswordStorage.verifyPassword(credentials.getPassword(), passwordHash);
    }

    @Transient
    public boolean isSiteSecretSet() {
        return siteSecret != null;
    }

    /**
     * The ordinal is stored, so reordering MetadataFetchMode constants would change the meaning of
     * existing rows. A null column reads back as DEFAULT.
     */
    @Column(name = "metadata_fetch_mode")
    @Enumerated(EnumType.ORDINAL)
    public MetadataFetchMode getMetadataFetchMode() {
        return metadataFetchMode != null ? metadataFetchMode : MetadataFetchMode.DEFAULT;
    }

    public void setMetadataFetchMode(MetadataFetchMode metadataFetchMode) {
        this.metadataFetchMode = metadataFetchMode;
    }

    /**
     * Passes null credentials so that the password step is skipped, then copies the source hash
     * directly because plain credentials are not available here. The bandwidth rule and site
     * secret are always applied, including null values that clear them.
     */
    @Transient
    public boolean update(VdsSiteAccount copyFrom, boolean updateBasestation) {
        boolean updated = update(copyFrom.basestation, updateBasestation, copyFrom.identifier, (Credentials) null,
                copyFrom.name, copyFrom.state, copyFrom.autoFetchFootageMode,
                Boolean.valueOf(copyFrom.deleteFootageAfterUpload), true, copyFrom.bandwidthRule, true,
                copyFrom.siteSecret, copyFrom.metadataFetchMode);
        if (!copyFrom.passwordHash.equals(this.passwordHash)) {
            updated = true;
            this.passwordHash = copyFrom.passwordHash;
        }
        return updated;
    }

    /**
     * A null argument leaves that field unchanged. The exceptions are bandwidthRule and
     * siteSecret, which are governed by their boolean flags so that null can be applied
     * deliberately. The result is true when at least one field changed.
     */
    @Transient
    public boolean update(Basestation basestation, boolean updateBasestation, String identifier,
            Credentials newPassword, String name, VdsSiteState newState,
            Settings.AutoFetchFootageMode autoFetchFootageMode,
            Boolean deleteFootageAfterUpload, boolean setBandwidthRule,
            VdsSiteBandwidthRule bandwidthRule, boolean setSiteSecret, byte[] siteSecret,
            MetadataFetchMode metadataFetchMode) {
        boolean updated = false;
        if (updateBasestation && !ObjectUtil.areEqual(basestation, this.basestation)) {
            this.basestation = basestation;
            updated = true;
        }
        // Compares against the current value with equals, so a null current identifier or name
        // throws when a new one is supplied.
        if (identifier != null && !this.identifier.equals(identifier)) {
            this.identifier = identifier;
            updated = true;
        }
        // Only rewrites the hash when the new password does not match the stored hash, so that
        // reapplying the same password does not count as a change.
        if (newPassword != null) {
            if (getPasswordHash() == null || !isPasswordCorrect(newPassword)) {
                setPasswordHash(createPasswordHash(newPassword));
                updated = true;
            }
        }
        if (name != null && !this.name.equals(name)) {
            this.name = name;
            updated = true;
        }
        // Stamps lastStateChangeTime only on a real transition. Setting ENABLED on an already
        // enabled account keeps the old time.
        if (newState != null && newState != this.state) {
            this.state = newState;
            this.lastStateChangeTime = new Date();
            updated = true;
        }
        if (autoFetchFootageMode != null && autoFetchFootageMode != this.autoFetchFootageMode) {
            this.autoFetchFootageMode = autoFetchFootageMode;
            updated = true;
        }
        if (deleteFootageAfterUpload != null
                && deleteFootageAfterUpload.booleanValue() != this.deleteFootageAfterUpload) {
            this.deleteFootageAfterUpload = deleteFootageAfterUpload;
            updated = true;
        }
        if (setBandwidthRule && !ObjectUtil.areEqual(bandwidthRule, this.bandwidthRule)) {
            this.bandwidthRule = bandwidthRule;
            updated = true;
        }
        if (setSiteSecret && !ObjectUtil.areEqual(siteSecret, this.siteSecret)) {
            this.siteSecret = siteSecret;
            updated = true;
        }
        if (metadataFetchMode != null && !ObjectUtil.areEqual(metadataFetchMode, this.metadataFetchMode)) {
            this.metadataFetchMode = metadataFetchMode;
            updated = true;
        }
        return updated;
    }

    @Transient
    public boolean isEnabled() {
        return this.state == VdsSiteState.ENABLED;
    }

    /**
     * True for DISABLED, DELETED and a null state, because it is simply the negation of isEnabled.
     */
    @Transient
    public boolean isDisabled() {
        return !isEnabled();
    }

    @Transient
    public boolean isDeleted() {
        return this.state == VdsSiteState.DELETED;
    }

    /**
     * Goes through setState, so lastStateChangeTime is left unchanged, unlike a state change made
     * through update.
     */
    @Transient
    public void setDeleted() {
        setState(VdsSiteState.DELETED);
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Example: with a site mode of DEFAULT and a passed mode X, the result is X; any other site
     * mode is returned as it is. A null site mode is returned as null.
     */
    public Settings.AutoFetchFootageMode computeAutoFetchFootageMode(Settings.AutoFetchFootageMode defaultMode) {
        if (this.autoFetchFootageMode == Settings.AutoFetchFootageMode.DEFAULT) {
            return defaultMode;
        }
        return this.autoFetchFootageMode;
    }

    /**
     * DEFAULT, or a null field, returns the caller's flag, ON returns true, and OFF returns false.
     */
    public boolean computeMetadataFetchMode(boolean defaultEnabled) {
        if (getMetadataFetchMode() == MetadataFetchMode.DEFAULT) {
            return defaultEnabled;
        } else {
            return metadataFetchMode == MetadataFetchMode.ON;
        }
    }
}
