/*
 * Upgrade step adding a vds_fetch_site_secret setting, off by default, and a site_secret column on
 * vds_site_account that starts null.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddVdsSiteSecretSettings extends SimpleUpgrader {
    public AddVdsSiteSecretSettings() {
        super(
                new DefaultValueSet.DefaultValueEntry("settings", "vds_fetch_site_secret", false),
                new DefaultValueSet.DefaultValueEntry("vds_site_account", "site_secret", null)
        );
    }
}
