/*
 * Copies an ImportProfile into JSON fields for the profile API in one constructor. The nested
 * import settings object is turned into JSON text with the web API Gson, the stored secret is
 * replaced by a marker or null, and the allowed actions are reduced to a string. The empty
 * constructor gives an instance with every field unset, id included.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.importer.model.ImportProfile;
import com.albenex.pss.manager.logic.ImportProfileAllowedActions;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.util.StringUtil;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Web API JSON for an asset import profile. The profile's import settings travel as JSON text in
 * {@link #profile}, checked when the profile is saved. The stored secret is never sent: a
 * profile that has one shows the "no change" marker, and sending the marker back keeps it.
 */
@Schema(description = "An asset import profile.")
public class ImportProfileAdto {

    @Schema(description = "Unique identifier of the profile; null when creating one.")
    public Long id;

    @Schema(description = "Name of the profile.")
    public String name;

    @Schema(description = "Description of the profile.")
    public String description;

    @Schema(description = "Import settings of the profile, as JSON text.")
    public String profile;

    @Schema(description = "True if imports run automatically from a monitored location.")
    public boolean automatic;

    @Schema(description = "Template of the path of the commit file written when an import completes.")
    public String commitFilePathTemplate;

    @Schema(description = "Template of the path of the confirmation file written when an import completes.")
    public String confirmFilePathTemplate;

    @Schema(description = "Template of the contents of the confirmation file.")
    public String confirmFileTemplate;

    @Schema(description = "Key used to reach the recording source (CRS) polled by the profile.")
    public String authKey;

    @Schema(description = "Secret used with the key; sent back as the no-change marker.")
    public String secret;

    @Schema(description = "Actions the caller may perform on the profile.")
    public String allowedActions;

    public ImportProfileAdto() {
    }

    public ImportProfileAdto(ImportProfile importProfile, ImportProfileAllowedActions actions) {
        this.id = importProfile.getId();
        this.name = importProfile.getName();
        this.description = importProfile.getDescription();
        // Uses the web API Gson built with false, while ImportProfileExportAdto builds it with
        // true, so the two JSON texts made from one profile can differ.
        this.profile = importProfile.getProfile() == null ? null
                : MetadataGsonBuilder.createWebApiGson(false).toJson(importProfile.getProfile());
        this.automatic = importProfile.isAutomatic();
        this.commitFilePathTemplate = importProfile.getCommitFilePathTemplate();
        this.confirmFilePathTemplate = importProfile.getConfirmFilePathTemplate();
        this.confirmFileTemplate = importProfile.getConfirmFileTemplate();
        // The key is sent as stored; only the secret is masked.
        this.authKey = importProfile.getAuthKey();
        // A profile with no stored secret gives null, so a client can tell it apart from a profile
        // whose secret is hidden behind the literal marker.
        this.secret = StringUtil.isEmpty(importProfile.getSecret()) ? null : "-(noChange)-";
        // A null actions object gives an empty string, so this constructor never leaves
        // allowedActions null.
        this.allowedActions = actions == null ? "" : actions.asString();
    }
}
