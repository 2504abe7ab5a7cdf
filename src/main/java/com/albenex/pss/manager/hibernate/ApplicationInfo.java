/*
 * Maps a persistent entity holding three text values: the version recorded as most recently
 * accessing the data, and the version and hash recorded for the previous schema update. Instances
 * are built either empty for the persistence layer or fully populated through the three-argument
 * constructor, then read and changed through plain accessors.
 */
package com.albenex.pss.manager.hibernate;

import com.albenex.pss.database.hibernate.HibernateEntity;

import jakarta.persistence.Entity;
import jakarta.validation.constraints.NotNull;

import java.sql.Types;

import org.hibernate.annotations.JdbcTypeCode;

@Entity
public class ApplicationInfo extends HibernateEntity {
    public static final String TABLE_NAME = "application_info";

    public static final String FIELD_NAME_RECENTLY_ACCESSED_BY_VERSION = "recently_accessed_by_version";
    public static final String FIELD_NAME_PREVIOUS_SCHEMA_UPDATED_BY_VERSION = "previous_schema_updated_by_version";
    public static final String FIELD_NAME_PREVIOUS_SCHEMA_HASH = "previous_schema_hash";

    /**
     * Both marker values are the same literal, so a stored value alone cannot tell which constant
     * produced it.
     */
    public static final String UNKNOWN_VERSION = "unknown";
    public static final String UNKNOWN_SCHEMA_FINGERPRINT = "unknown";

    private String recentlyAccessedByVersion;
    private String previousSchemaUpdatedByVersion;
    private String previousSchemaHash;

    public ApplicationInfo() {
    }

    /**
     * Arguments are stored as given and are not checked here, so a null for the first one fails
     * only when validation runs.
     */
    public ApplicationInfo(String recentlyAccessedByVersion, String previousSchemaUpdatedByVersion, String previousSchemaHash) {
        this.recentlyAccessedByVersion = recentlyAccessedByVersion;
        this.previousSchemaUpdatedByVersion = previousSchemaUpdatedByVersion;
        this.previousSchemaHash = previousSchemaHash;
    }

    @JdbcTypeCode(Types.CLOB)
    @NotNull
    public String getRecentlyAccessedByVersion() {
        return recentlyAccessedByVersion;
    }

    public void setRecentlyAccessedByVersion(String version) {
        recentlyAccessedByVersion = version;
    }

    /**
     * All three getters store their value as a CLOB, so long version or hash strings are not cut
     * to a fixed column width.
     */
    @JdbcTypeCode(Types.CLOB)
    public String getPreviousSchemaUpdatedByVersion() {
        return previousSchemaUpdatedByVersion;
    }

    public void setPreviousSchemaUpdatedByVersion(String version) {
        previousSchemaUpdatedByVersion = version;
    }

    @JdbcTypeCode(Types.CLOB)
    public String getPreviousSchemaHash() {
        return previousSchemaHash;
    }

    public void setPreviousSchemaHash(String hash) {
        previousSchemaHash = hash;
    }
}
