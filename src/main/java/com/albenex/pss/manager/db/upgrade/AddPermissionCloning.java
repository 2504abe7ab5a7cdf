/*
 * Schema upgrade adding installation_flags.last_auto_granted_permission with the long default 0,
 * the one default entry given to SimpleUpgrader.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddPermissionCloning extends SimpleUpgrader {

    public AddPermissionCloning() {
        super(
                new DefaultValueSet.DefaultValueEntry("installation_flags", "last_auto_granted_permission", 0L)
        );
    }
}
