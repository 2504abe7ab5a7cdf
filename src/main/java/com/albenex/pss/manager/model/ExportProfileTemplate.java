/*
 * Holds the template settings of an export profile as public fields: whether a filename template
 * is used and its text, whether a metadata file is added along with its filename and content
 * templates, and a video transcription flag. A copy constructor, value-based equals and hashCode,
 * and a JsonUserType subclass let it be duplicated, compared and persisted.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.JsonUserType;
import com.albenex.pss.util.StringUtil;

import java.io.Serializable;
import java.util.Objects;

public class ExportProfileTemplate implements Serializable {

    private static final long serialVersionUID = -8040065873631960502L;

    public boolean useTemplateForFilename;
    public String filenameTemplate;
    public boolean addMetadataFile;
    public String metadataFilenameTemplate;
    public String metadataContentTemplate;
    public boolean includeVideoTranscription;

    public ExportProfileTemplate() {

    }


    /**
     * Sets only addMetadataFile; the other fields keep their defaults of false and null.
     */
    public ExportProfileTemplate(boolean addMetadataFile) {
        this.addMetadataFile = addMetadataFile;
    }


    /**
     * Copies every field; a null source leaves the same state as the no-argument constructor.
     */
    public ExportProfileTemplate(ExportProfileTemplate pt) {
        if (pt != null) {
            this.useTemplateForFilename = pt.useTemplateForFilename;
            this.filenameTemplate = pt.filenameTemplate;
            this.addMetadataFile = pt.addMetadataFile;
            this.metadataFilenameTemplate = pt.metadataFilenameTemplate;
            this.metadataContentTemplate = pt.metadataContentTemplate;
            this.includeVideoTranscription = pt.includeVideoTranscription;
        }
    }


    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        ExportProfileTemplate t = (ExportProfileTemplate)obj;

        // String fields go through StringUtil.areEqual. Any field added here must also go into
        // hashCode, or equal templates could hash differently.
        return useTemplateForFilename == t.useTemplateForFilename &&
               addMetadataFile == t.addMetadataFile &&
               StringUtil.areEqual(filenameTemplate, t.filenameTemplate) &&
               StringUtil.areEqual(metadataFilenameTemplate, t.metadataFilenameTemplate) &&
               StringUtil.areEqual(metadataContentTemplate, t.metadataContentTemplate) &&
               includeVideoTranscription == t.includeVideoTranscription;
    }


    @Override
    public int hashCode() {
        return Objects.hash(useTemplateForFilename, filenameTemplate, addMetadataFile, metadataFilenameTemplate, metadataContentTemplate, includeVideoTranscription);
    }


    /**
     * Lets Hibernate persist the template through JsonUserType bound to this class.
     */
    public static class ExportProfileTemplateUserType extends JsonUserType<ExportProfileTemplate> {

        public ExportProfileTemplateUserType() {
            super(ExportProfileTemplate.class);
        }
    }

}
