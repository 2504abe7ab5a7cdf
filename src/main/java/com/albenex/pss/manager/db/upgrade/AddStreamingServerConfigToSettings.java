/*
 * Adds settings.streaming_server_config with a null default, leaving existing installations
 * without a configuration value.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddStreamingServerConfigToSettings extends SimpleUpgrader {
    public AddStreamingServerConfigToSettings() {
        super(new DefaultValueSet.DefaultValueEntry("settings", "streaming_server_config", null));
    }
}
