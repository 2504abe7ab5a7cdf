/*
 * Schema upgrade adding the device_profile.par_enabled flag, whose default false is the single
 * entry passed to SimpleUpgrader.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddPeerAssistedRecordingToDeviceProfile extends SimpleUpgrader {

    public AddPeerAssistedRecordingToDeviceProfile() {
        super(
                new DefaultValueSet.DefaultValueEntry("device_profile", "par_enabled", false)
        );
    }

}
