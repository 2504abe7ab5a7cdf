/*
 * Supplies defaults for two settings columns: forced footage deletion switched off, and a delay of
 * 31536000 seconds, which is 365 days of 86400 seconds.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet.DefaultValueEntry;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddForcedDeletionPolicy extends SimpleUpgrader {
    public AddForcedDeletionPolicy() {
        super(
                new DefaultValueEntry("settings", "force_delete_footage", false),
                // one year in seconds
                new DefaultValueEntry("settings", "force_delete_secs_after_record", 31536000L));
    }
}
