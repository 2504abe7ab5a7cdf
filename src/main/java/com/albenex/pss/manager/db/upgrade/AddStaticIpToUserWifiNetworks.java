/*
 * Gives user wifi networks the same five null-defaulted static address columns as device: ip,
 * mask, gateway, dns_server1 and dns_server2. Every entry names pss_user_wifi_networks, so
 * renaming that table means changing five places.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddStaticIpToUserWifiNetworks extends SimpleUpgrader {
    public AddStaticIpToUserWifiNetworks() {
        super(new DefaultValueSet.DefaultValueEntry("pss_user_wifi_networks", "ip", null),
                new DefaultValueSet.DefaultValueEntry("pss_user_wifi_networks", "mask", null),
                new DefaultValueSet.DefaultValueEntry("pss_user_wifi_networks", "gateway", null),
                new DefaultValueSet.DefaultValueEntry("pss_user_wifi_networks", "dns_server1", null),
                new DefaultValueSet.DefaultValueEntry("pss_user_wifi_networks", "dns_server2", null));
    }
}
