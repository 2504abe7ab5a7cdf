package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.importer.model.ImportProfile;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;

/**
 * An import profile as written to an export file. The fields are those of
 * {@link ImportProfileAdto} without the id, allowed actions and recording source credentials, so
 * a client can send the file's contents to the create endpoint on another server; the
 * credentials must be entered again there.
 */
public class ImportProfileExportAdto {

    public String name;
    public String description;
    /** Import settings of the profile, as JSON text. */
    public String profile;
    public boolean automatic;
    public String commitFilePathTemplate;
    public String confirmFilePathTemplate;
    public String confirmFileTemplate;

    public ImportProfileExportAdto() {
    }

    public ImportProfileExportAdto(ImportProfile importProfile) {
        this.name = importProfile.getName();
        this.description = importProfile.getDescription();
        this.profile = importProfile.getProfile() == null ? null
                : MetadataGsonBuilder.createWebApiGson(true).toJson(importProfile.getProfile());
        this.automatic = importProfile.isAutomatic();
        this.commitFilePathTemplate = importProfile.getCommitFilePathTemplate();
        this.confirmFilePathTemplate = importProfile.getConfirmFilePathTemplate();
        this.confirmFileTemplate = importProfile.getConfirmFileTemplate();
    }
}
