/*
 * Copies the four audit-log deletion settings of a DeletionPolicy into public fields marked for
 * JAXB XML binding.
 */
package com.albenex.pss.manager.metadata;

import com.albenex.pss.manager.model.filesystem.DeletionPolicy;

import jakarta.xml.bind.annotation.XmlElement;

public class AuditLogsDeletionPolicyConfigurationMetadata extends AutoHashingConfigurationMetadataElement {
    @XmlElement
    public boolean autoDeleteAuditLogs;
    /**
     * Retention counted in seconds, while the annual setting below counts whole years.
     */
    @XmlElement
    public long keepAuditLogsForSecs;
    @XmlElement
    public boolean autoAnnualDeleteAuditLogs;
    @XmlElement
    public int keepAuditLogsForAtLeastYears;

    /**
     * JAXB needs a no-argument constructor to build instances when reading XML; it leaves every
     * field at its Java default (false or 0).
     */
    protected AuditLogsDeletionPolicyConfigurationMetadata() {
    }

    /**
     * A null policy throws NullPointerException at the first getter call.
     */
    public AuditLogsDeletionPolicyConfigurationMetadata(DeletionPolicy deletionPolicy) {
        this.autoDeleteAuditLogs = deletionPolicy.getAutoDeleteAuditLogs();
        this.keepAuditLogsForSecs = deletionPolicy.getKeepAuditLogsForSecs();
        this.autoAnnualDeleteAuditLogs = deletionPolicy.getAutoAnnualDeleteAuditLogs();
        this.keepAuditLogsForAtLeastYears = deletionPolicy.getKeepAuditLogsForAtLeastYears();
    }
}
