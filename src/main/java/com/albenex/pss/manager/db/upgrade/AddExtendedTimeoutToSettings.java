/*
 * Upgrade step giving settings.extended_session_timeout a default of 10, passed as a long literal
 * like the 0L defaults in other steps.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddExtendedTimeoutToSettings extends SimpleUpgrader {
    public AddExtendedTimeoutToSettings() {
        super(
                new DefaultValueSet.DefaultValueEntry("settings",
                        "extended_session_timeout", 10L)
        );
    }
}
