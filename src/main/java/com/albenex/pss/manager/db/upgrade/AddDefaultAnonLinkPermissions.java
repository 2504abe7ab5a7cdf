/*
 * Defaults settings.default_anonymous_link_permissions to 0 as a long and declares no other
 * columns or objects.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddDefaultAnonLinkPermissions extends SimpleUpgrader
{
    public AddDefaultAnonLinkPermissions()
    {
        super(new DefaultValueSet.DefaultValueEntry("settings", "default_anonymous_link_permissions", 0L));
    }
}
