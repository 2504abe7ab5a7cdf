/*
 * Supplies settings defaults: use_maps is false, and maps_api_key is the quoted SQL literal '', an
 * empty string rather than null.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet.DefaultValueEntry;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddGoogleMapsSettings extends SimpleUpgrader {
    public AddGoogleMapsSettings() {
        super(
                new DefaultValueEntry("settings", "use_maps", false),
                new DefaultValueEntry("settings", "maps_api_key", "''"));
    }
}
