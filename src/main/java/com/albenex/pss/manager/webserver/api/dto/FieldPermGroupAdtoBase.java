/*
 * Stores a field permission group as an id and name pair behind the FieldPermGroupAdto accessors.
 * The id is the enum constant's ordinal, so reordering the constants changes the ids.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.custom_fields.CustomField;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

/**
 * A field permission group as saved searches offer it: its ordinal as id, and its name. Each kind
 * of saved search has its own subclass.
 */
public abstract class FieldPermGroupAdtoBase implements FieldPermGroupAdto {

    @Schema(description = "Identifier (ordinal) of the permission group")
    public int id;

    @Schema(description = "Name of the permission group")
    public String name;

    protected FieldPermGroupAdtoBase() {
    }

    /**
     * Takes the id from ordinal() and the name from name(); for example, the third constant gets
     * id 2.
     */
    protected FieldPermGroupAdtoBase(CustomField.FieldPermGroup group) {
        this.id = group.ordinal();
        this.name = group.name();
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public void setId(int id) {
        this.id = id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        // Compares exact classes rather than using instanceof, so two different subclasses with
        // the same id and name are never equal. The hash uses the same two fields.
        if (o == null || getClass() != o.getClass())
            return false;
        FieldPermGroupAdtoBase that = (FieldPermGroupAdtoBase) o;
        return id == that.id && Objects.equals(name, that.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name);
    }
}
