/*
 * Adds a flags column to temporary_access_url, defaulting to 0L, so existing rows have no flag
 * bits set.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddTemporaryAccessUrlFlagsSettings extends SimpleUpgrader {
    public AddTemporaryAccessUrlFlagsSettings() {
        super(new DefaultValueSet.DefaultValueEntry("temporary_access_url", "flags", 0L));
    }
}
