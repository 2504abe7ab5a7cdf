/*
 * Registers settings.default_anonymous_link_email with a null default, the only entry this
 * SimpleUpgrader subclass supplies.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddDefaultAnonymousLinkEmailToSettings extends SimpleUpgrader
{
    public AddDefaultAnonymousLinkEmailToSettings()
    {
        super(new DefaultValueSet.DefaultValueEntry("settings","default_anonymous_link_email",null));
    }
}
