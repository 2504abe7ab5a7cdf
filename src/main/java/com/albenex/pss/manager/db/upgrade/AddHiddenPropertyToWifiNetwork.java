/*
 * Gives the hidden column a default of false in both wifi_profile_network and
 * pss_user_wifi_networks, so the two tables stay consistent.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet.DefaultValueEntry;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddHiddenPropertyToWifiNetwork extends SimpleUpgrader {
    public AddHiddenPropertyToWifiNetwork() {
        super(new DefaultValueEntry("wifi_profile_network", "hidden", false), new DefaultValueEntry("pss_user_wifi_networks", "hidden", false));
    }
}
