/*
 * Builds two text custom fields, each with an English label equal to its name, copies one into the
 * other, then renames the copy for English. The test then checks that the source's label did not
 * change, so it catches a copy that still shares its label state with the field it came from.
 */
package com.albenex.pss.manager.model.custom_fields;

import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Copying custom field definitions. */
class CustomFieldTest {

    private static CustomTextField field(String name) {
        CustomTextField f = new CustomTextField(CustomField.CustomFieldFieldType.USER_DEFINED,
                CustomField.CustomFieldPurpose.INCIDENT, name, 0, false, null, null, null, null, 0, 0, 0, null);
        CustomFieldConfig config = new CustomFieldConfig();
        // Map.of gives an immutable map, so it is wrapped in a HashMap that later label changes on
        // the field can write into.
        config.labels = new HashMap<>(Map.of("en", name));
        f.setConfig(config);
        return f;
    }

    /** Renaming a copied field for a locale leaves the label of the field it was copied from. */
    @Test
    void renamingCopyKeepsOriginalLabel() {
        CustomTextField original = field("Reference Code");
        CustomTextField copy = field("other");
        copy.copyFrom(original);

        CFLocale en = CFLocale.fromServerLocale("en");
        copy.setDisplayName("Ref No", en);

        assertEquals("Ref No", copy.getLabel(en));
        assertEquals("Reference Code", original.getLabel(en));
    }
}
