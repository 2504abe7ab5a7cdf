/*
 * Defaults vds_site_account.delete_footage_after_upload to false, the only entry this upgrader
 * supplies.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddDeleteFootageAfterUploadToVdsSiteAccount extends SimpleUpgrader
{
    public AddDeleteFootageAfterUploadToVdsSiteAccount()
    {
        super(new DefaultValueSet.DefaultValueEntry("vds_site_account", "delete_footage_after_upload", false));
    }
}
