/*
 * Copies the two export deletion settings out of a DeletionPolicy into public fields that JAXB
 * writes as XML elements.
 */
package com.albenex.pss.manager.metadata;

import com.albenex.pss.manager.model.filesystem.DeletionPolicy;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * Metadata for exports deletion policy. (See {@link DeletionPolicy}).
 */
@XmlRootElement
public class ExportsDeletionPolicyConfigurationMetadata extends AutoHashingConfigurationMetadataElement {

    @XmlElement
    public long keepExportForSecs;

    @XmlElement
    public boolean autoDeleteExports;

    protected ExportsDeletionPolicyConfigurationMetadata() {
    }

    /**
     * The getter is getKeepExportsForSecs, but the value lands in keepExportForSecs, and that
     * field name is what appears in the serialised output.
     */
    public ExportsDeletionPolicyConfigurationMetadata(DeletionPolicy deletionPolicy) {
        autoDeleteExports = deletionPolicy.getAutoDeleteExports();
        keepExportForSecs = deletionPolicy.getKeepExportsForSecs();
    }
}
