/*
 * Schema upgrade adding device_profile.par_delay_seconds with the long default 120.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddParDelay extends SimpleUpgrader {

    public AddParDelay() {
        super(
                // 2 minutes
                new DefaultValueSet.DefaultValueEntry("device_profile", "par_delay_seconds", 120L)
        );
    }

}
