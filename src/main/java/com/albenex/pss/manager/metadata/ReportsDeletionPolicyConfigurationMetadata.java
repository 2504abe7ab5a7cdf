package com.albenex.pss.manager.metadata;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * Metadata for the reports deletion policy: the minimum age of reports that are deleted
 * automatically, as the report settings hold it.
 */
@XmlRootElement
public class ReportsDeletionPolicyConfigurationMetadata extends AutoHashingConfigurationMetadataElement {

    @XmlElement
    public Integer reportsAutoDeleteMinAge;

    protected ReportsDeletionPolicyConfigurationMetadata() {
    }

    public ReportsDeletionPolicyConfigurationMetadata(int reportsAutoDeleteMinAge) {
        this.reportsAutoDeleteMinAge = reportsAutoDeleteMinAge;
        recomputeHash();
    }
}
