/*
 * Upgrade step whose only change is naming pss_user_wifi_networks as a newly added schema object.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;

public class AddUserWifiNetworks extends AbstractUpgrader {
    @Override
    public String[] getNamesOfAddedObjects() {
        return namesOfAddedObjects("pss_user_wifi_networks");
    }
}
