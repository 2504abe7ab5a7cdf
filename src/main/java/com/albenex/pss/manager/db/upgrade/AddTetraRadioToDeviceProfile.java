/*
 * Adds device_profile.tetra_radio_emergency_activates_recordings with a null default, leaving
 * existing profiles with no value for it.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddTetraRadioToDeviceProfile extends SimpleUpgrader {
    public AddTetraRadioToDeviceProfile() {
        super(new DefaultValueSet.DefaultValueEntry("device_profile", "tetra_radio_emergency_activates_recordings", null));
    }
}
