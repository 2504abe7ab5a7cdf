package com.albenex.pss.manager.model.custom_fields;

import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.manager.model.users.PssUserOrGroup;

import java.util.Date;
import java.util.Map;

/**
 * An object that carries custom field values (a video file, an incident, a recording review ...):
 * the stored values, the values of derived fields worked out from the object itself, and the
 * facts that decide who may see them.
 */
public interface CustomFieldHolder {

    /**
     * The stored values of the user-defined fields, by field.
     */
    Map<CustomField, Variant> getProperties();

    /**
     * The value of a derived (built-in) field, computed from the holder.
     */
    Variant getDerivedValue(CustomField f);

    /**
     * The deletion time that custom field expressions see; null if not deleted.
     */
    Date getCfDeletionTimeStamp();

    boolean isRestricted();

    PssUserOrGroup getOwner();
}
