package com.albenex.pss.manager.logic.customFields;

import com.albenex.pss.manager.model.custom_fields.CFLocale;
import com.albenex.pss.manager.model.custom_fields.CustomComputedField;
import com.albenex.pss.manager.model.custom_fields.CustomFieldFamily;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertSame;

/** Building the field set of a family. */
class CustomFieldSetImplTest {

    /** A computed field in the CC vault family does not stop the set being built. */
    @Test
    void ccVaultSetWithComputedFieldIsBuilt() {
        CustomComputedField field = new CustomComputedField() {
        };
        field.setName("Total");
        field.setComputeExpression("'a'");
        CustomFieldSet set = new CustomFieldSetImpl(CustomFieldFamily.CC_VAULT, false, List.of(field), true, CFLocale.fromServerLocale(null));
        assertSame(field, set.findField("Total", true));
    }
}
