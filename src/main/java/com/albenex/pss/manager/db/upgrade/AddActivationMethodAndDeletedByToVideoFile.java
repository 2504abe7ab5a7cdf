/*
 * Upgrade step for video_file: it passes defaults for activation_method and deleted_by_id, the
 * latter null, to SimpleUpgrader and marks the table for reconstraining.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.model.ActivationMethod;
import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddActivationMethodAndDeletedByToVideoFile extends SimpleUpgrader {
    public AddActivationMethodAndDeletedByToVideoFile() {
        // The activation_method default is an enum ordinal, so reordering the ActivationMethod
        // constants would change it.
        super(
                new DefaultValueSet.DefaultValueEntry("video_file", "activation_method", ActivationMethod.UNKNOWN.ordinal()),
                new DefaultValueSet.DefaultValueEntry("video_file", "deleted_by_id", null)
        );
    }

    @Override
    public String[] getNamesOfReconstrainedTables() {
        return namesOfReconstrainedTables("video_file");
    }
}
