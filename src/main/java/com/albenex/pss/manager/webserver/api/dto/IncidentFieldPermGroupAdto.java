package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.custom_fields.CustomField;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * A field permission group as offered for incident saved searches.
 */
@Schema(description = "Field permission group of a incident saved search")
public class IncidentFieldPermGroupAdto extends FieldPermGroupAdtoBase {

    public IncidentFieldPermGroupAdto() {
    }

    public IncidentFieldPermGroupAdto(CustomField.FieldPermGroup group) {
        super(group);
    }
}
