/*
 * A snapshot of the automatic incident creation settings, hashed at construction so that a site
 * can compare it with what it last received.
 */
package com.albenex.pss.manager.metadata;

import com.albenex.pss.manager.model.AutoIncidentCreationSettings;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * The automatic incident creation settings replicated to sites. Null settings replicate as
 * disabled with no expression.
 */
@XmlRootElement
public class AutoIncidentCreationConfigurationMetadata extends AutoHashingConfigurationMetadataElement {

    @XmlElement
    public boolean enabled;
    @XmlElement
    public boolean wholeRecording;
    @XmlElement
    public String autoIncidentCreationExpression;

    protected AutoIncidentCreationConfigurationMetadata() {
    }

    public AutoIncidentCreationConfigurationMetadata(AutoIncidentCreationSettings settings) {
        if (settings != null) {
            this.enabled = settings.enabled;
            this.wholeRecording = settings.wholeRecording;
            this.autoIncidentCreationExpression = settings.autoIncidentCreationExpression;
        }
        // Runs after the fields are set, and also when the settings are null, so the defaults get
        // a hash too; the no-argument constructor skips it.
        recomputeHash();
    }
}
