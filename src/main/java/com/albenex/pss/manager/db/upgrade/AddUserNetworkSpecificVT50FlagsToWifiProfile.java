/*
 * Upgrade step declaring defaults for three wifi_profile columns, the user network streaming,
 * upload and docking flags, each true, so existing profiles start with all three permitted rather
 * than blocked.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddUserNetworkSpecificVT50FlagsToWifiProfile extends SimpleUpgrader {
    public AddUserNetworkSpecificVT50FlagsToWifiProfile() {
        super(
                new DefaultValueSet.DefaultValueEntry("wifi_profile", "user_network_streaming_enabled", true),
                new DefaultValueSet.DefaultValueEntry("wifi_profile", "user_network_upload_enabled", true),
                new DefaultValueSet.DefaultValueEntry("wifi_profile", "user_network_docking_allowed", true)
        );
    }

}
