/*
 * Gives auth_identity the quoted SQL literal '' as its default in both wifi_profile_network and
 * pss_user_wifi_networks, keeping the two tables alike.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet.DefaultValueEntry;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddIdentityToWifiNetwork extends SimpleUpgrader {
    public AddIdentityToWifiNetwork() {
        super(new DefaultValueEntry("wifi_profile_network", "auth_identity", "''"),
                new DefaultValueEntry("pss_user_wifi_networks", "auth_identity", "''"));
    }
}
