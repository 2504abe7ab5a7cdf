/*
 * Upgrade step that supplies vds_site_account.metadata_fetch_mode with a default of 0L and
 * overrides no base class hooks.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddMetadataReplicationBySite extends SimpleUpgrader {
    public AddMetadataReplicationBySite() {
        super(new DefaultValueSet.DefaultValueEntry("vds_site_account", "metadata_fetch_mode", 0L));
    }
}
