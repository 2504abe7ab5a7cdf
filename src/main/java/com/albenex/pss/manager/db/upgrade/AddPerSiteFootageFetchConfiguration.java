/*
 * Schema upgrade adding vds_site_account.auto_fetch_footage_mode, defaulting to the ordinal of
 * Settings.AutoFetchFootageMode.DEFAULT, so reordering that enum would change what stored values
 * mean.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddPerSiteFootageFetchConfiguration extends SimpleUpgrader {

    public AddPerSiteFootageFetchConfiguration() {
        super(
                new DefaultValueSet.DefaultValueEntry("vds_site_account", "auto_fetch_footage_mode", Settings.AutoFetchFootageMode.DEFAULT.ordinal())
        );
    }

}
