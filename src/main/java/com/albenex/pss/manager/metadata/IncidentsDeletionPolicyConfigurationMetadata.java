package com.albenex.pss.manager.metadata;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * Metadata for the incidents deletion policy. The category protections and the retention period
 * travel as strings written by the replication serialiser (MetadataSerialiser), which reads them
 * back on import; the configuration type is the name of the incident deletion policy's
 * configuration type.
 */
@XmlRootElement
public class IncidentsDeletionPolicyConfigurationMetadata extends AutoHashingConfigurationMetadataElement {

    @XmlElement
    public String configurationType;
    @XmlElement
    public boolean notifyWhenIncidentsNearDeletion;
    @XmlElement
    public String selectedCategoryForProtection;
    @XmlElement
    public long incidentRetentionLongPeriod;
    @XmlElement
    public String incidentCategorySpecificDeletionProtections;
    @XmlElement
    public String incidentCategoryDefaultDeletionProtections;
    @XmlElement
    public String incidentRetentionPeriod;

    protected IncidentsDeletionPolicyConfigurationMetadata() {
    }

    public IncidentsDeletionPolicyConfigurationMetadata(String configurationType, boolean notifyWhenIncidentsNearDeletion,
            String selectedCategoryForProtection, long incidentRetentionLongPeriod,
            String incidentCategorySpecificDeletionProtections, String incidentCategoryDefaultDeletionProtections,
            String incidentRetentionPeriod) {
        this.configurationType = configurationType;
        this.notifyWhenIncidentsNearDeletion = notifyWhenIncidentsNearDeletion;
        this.selectedCategoryForProtection = selectedCategoryForProtection;
        this.incidentRetentionLongPeriod = incidentRetentionLongPeriod;
        this.incidentCategorySpecificDeletionProtections = incidentCategorySpecificDeletionProtections;
        this.incidentCategoryDefaultDeletionProtections = incidentCategoryDefaultDeletionProtections;
        this.incidentRetentionPeriod = incidentRetentionPeriod;
        recomputeHash();
    }
}
