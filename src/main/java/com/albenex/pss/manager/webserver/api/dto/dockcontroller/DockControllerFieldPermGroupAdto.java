/*
 * Gives dock controller saved searches their own field permission group type, with its own schema
 * description. All group data comes from FieldPermGroupAdtoBase, and this subclass adds no fields
 * of its own.
 */
package com.albenex.pss.manager.webserver.api.dto.dockcontroller;

import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.webserver.api.dto.FieldPermGroupAdtoBase;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * A field permission group as offered for dock controller saved searches.
 */
@Schema(description = "Field permission group of a dock controller saved search")
public class DockControllerFieldPermGroupAdto extends FieldPermGroupAdtoBase {

    public DockControllerFieldPermGroupAdto() {
    }

    /**
     * Passes the group straight to the base class, which fills in all of the fields.
     */
    public DockControllerFieldPermGroupAdto(CustomField.FieldPermGroup group) {
        super(group);
    }
}
