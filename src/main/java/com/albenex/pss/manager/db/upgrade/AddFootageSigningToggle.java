/*
 * Upgrade step that gives settings device_footage_signing_enabled a default of false and does no
 * other upgrade work.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddFootageSigningToggle extends SimpleUpgrader {

    public AddFootageSigningToggle() {
        super(new DefaultValueSet.DefaultValueEntry("settings", "device_footage_signing_enabled", false));
    }

}
