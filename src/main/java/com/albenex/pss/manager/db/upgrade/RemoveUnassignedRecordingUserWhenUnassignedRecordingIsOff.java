/*
 * Sets up a SimpleUpgrader with a single default value entry for the
 * remove_unassigned_recording_user column of installation_flags, whose value is D._false().
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class RemoveUnassignedRecordingUserWhenUnassignedRecordingIsOff extends SimpleUpgrader {

    public RemoveUnassignedRecordingUserWhenUnassignedRecordingIsOff() {
        super(new DefaultValueSet.DefaultValueEntry(
                "installation_flags",
                "remove_unassigned_recording_user",
                D._false()
        ));
    }

}
