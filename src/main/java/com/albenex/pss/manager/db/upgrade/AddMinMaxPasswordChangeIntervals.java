/*
 * Schema upgrade adding min_password_change_interval and max_password_change_interval to
 * password_complexity, each with the long default 0.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddMinMaxPasswordChangeIntervals extends SimpleUpgrader {
    public AddMinMaxPasswordChangeIntervals() {
        super(
                new DefaultValueSet.DefaultValueEntry("password_complexity", "min_password_change_interval", 0L),
                new DefaultValueSet.DefaultValueEntry("password_complexity", "max_password_change_interval", 0L)
        );
    }
}
