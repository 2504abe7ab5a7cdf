/*
 * Defaults settings.default_anonymous_link_expiry_time to 604800, which equals 7 × 24 × 60 × 60.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddDefaultAnonLinkExpiryTime extends SimpleUpgrader
{
    public AddDefaultAnonLinkExpiryTime()
    {
        super(new DefaultValueSet.DefaultValueEntry("settings", "default_anonymous_link_expiry_time", 604800L));
    }
}
