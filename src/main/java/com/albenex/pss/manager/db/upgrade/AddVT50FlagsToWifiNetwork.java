/*
 * Upgrade step declaring the same three flags, streaming_enabled, upload_enabled and
 * docking_allowed, on both wifi_profile_network and pss_user_wifi_networks, every one defaulting
 * to true.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddVT50FlagsToWifiNetwork extends SimpleUpgrader {
    public AddVT50FlagsToWifiNetwork() {
        // Entries run table by table, with the three flags in the same order for each table, six
        // entries in all.
        super(
                new DefaultValueSet.DefaultValueEntry("wifi_profile_network", "streaming_enabled", true),
                new DefaultValueSet.DefaultValueEntry("wifi_profile_network", "upload_enabled", true),
                new DefaultValueSet.DefaultValueEntry("wifi_profile_network", "docking_allowed", true),
                new DefaultValueSet.DefaultValueEntry("pss_user_wifi_networks", "streaming_enabled", true),
                new DefaultValueSet.DefaultValueEntry("pss_user_wifi_networks", "upload_enabled", true),
                new DefaultValueSet.DefaultValueEntry("pss_user_wifi_networks", "docking_allowed", true)
        );
    }

}
