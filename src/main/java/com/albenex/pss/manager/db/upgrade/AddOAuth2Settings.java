/*
 * Schema upgrade that adds settings.o_auth2settings, passing Java null to SimpleUpgrader as its
 * default value.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddOAuth2Settings extends SimpleUpgrader {

    public AddOAuth2Settings() {
        super(
                new DefaultValueSet.DefaultValueEntry("settings", "o_auth2settings", null)
        );
    }

}
