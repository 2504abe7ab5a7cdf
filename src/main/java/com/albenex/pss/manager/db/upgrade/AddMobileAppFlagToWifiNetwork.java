/*
 * Schema upgrade adding a mobile_app_network flag with default false to both wifi_profile_network
 * and pss_user_wifi_networks.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddMobileAppFlagToWifiNetwork extends SimpleUpgrader {

    public AddMobileAppFlagToWifiNetwork() {
        super(
                new DefaultValueSet.DefaultValueEntry("wifi_profile_network", "mobile_app_network", false),
                new DefaultValueSet.DefaultValueEntry("pss_user_wifi_networks", "mobile_app_network", false)
        );
    }

}
