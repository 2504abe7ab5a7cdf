package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.importer.model.ImportProfile;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

/**
 * Web API JSON for an import profile offered to a user starting an import: what it is called and
 * the custom fields the user is prompted to fill in (filled in by the resource).
 */
@Schema(description = "An import profile a user can start an import with.")
public class ImportProfileTemplateAdto {

    @Schema(description = "Unique identifier of the profile.")
    public Long id;

    @Schema(description = "Name of the profile.")
    public String name;

    @Schema(description = "Description of the profile.")
    public String description;

    @ArraySchema(schema = @Schema(implementation = CustomFieldAdto.class,
            description = "Custom fields the user is prompted for, with their default values."))
    public List<CustomFieldAdto> customFields;

    public ImportProfileTemplateAdto() {
    }

    public ImportProfileTemplateAdto(ImportProfile importProfile) {
        this.id = importProfile.getId();
        this.name = importProfile.getName();
        this.description = importProfile.getDescription();
    }
}
