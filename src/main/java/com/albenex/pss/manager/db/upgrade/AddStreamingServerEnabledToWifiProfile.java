/*
 * Adds wifi_profile.streaming_server_enabled with default false, so existing wifi profiles start
 * with the option switched off.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddStreamingServerEnabledToWifiProfile extends SimpleUpgrader {
    public AddStreamingServerEnabledToWifiProfile() {
        super(new DefaultValueSet.DefaultValueEntry("wifi_profile", "streaming_server_enabled", false));
    }
}
