package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.custom_fields.CustomField;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * A field permission group as offered for device saved searches.
 */
@Schema(description = "Field permission group of a device saved search")
public class DeviceFieldPermGroupAdto extends FieldPermGroupAdtoBase {

    public DeviceFieldPermGroupAdto() {
    }

    public DeviceFieldPermGroupAdto(CustomField.FieldPermGroup group) {
        super(group);
    }
}
