/*
 * Settings for automatically writing a metadata file next to a file, held as an on/off flag, a
 * file-name suffix and a template text. The nested user type lets Hibernate store the whole object
 * as one JSON value. This is why the fields are public and a no-argument constructor exists.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.JsonUserType;
import com.albenex.pss.util.StringUtil;

import java.io.Serializable;
import java.util.Objects;

public class AutoFileMetadataFile implements Serializable{

    private static final long serialVersionUID = 7161252086911492179L;

    /**
     * Binds this class to JsonUserType. An entity column of this type is serialised to and from
     * JSON as a single value.
     */
    public static class AutoFetchMetadataFileUserType extends JsonUserType<AutoFileMetadataFile> {

        public AutoFetchMetadataFileUserType() {
            super(AutoFileMetadataFile.class);
        }
    }

    public boolean enableAutoFileMetadataFile;
    public String metadataFileSuffix;
    public String fileMetadataTemplate;

    // Needed for deserialisation
    public AutoFileMetadataFile() {
    }

    public AutoFileMetadataFile(boolean enableAutoFileMetadataFile,String metadataFileSuffix, String fileMetadataTemplate) {
        this.enableAutoFileMetadataFile = enableAutoFileMetadataFile;
        this.metadataFileSuffix = metadataFileSuffix;
        this.fileMetadataTemplate = fileMetadataTemplate;
    }

    /**
     * Only the flag is set, to false. The suffix and template stay null.
     */
    public static AutoFileMetadataFile getDefault() {
        AutoFileMetadataFile settings = new AutoFileMetadataFile();
        settings.enableAutoFileMetadataFile = false;
        return settings;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final AutoFileMetadataFile that = (AutoFileMetadataFile) o;
        // The two strings are compared through StringUtil.areEqual rather than equals, so either
        // side may be null.
        return enableAutoFileMetadataFile == that.enableAutoFileMetadataFile &&
                StringUtil.areEqual( metadataFileSuffix, that.metadataFileSuffix ) &&
                StringUtil.areEqual( fileMetadataTemplate, that.fileMetadataTemplate);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares.
        return Objects.hash(enableAutoFileMetadataFile,metadataFileSuffix, fileMetadataTemplate);
    }
}
