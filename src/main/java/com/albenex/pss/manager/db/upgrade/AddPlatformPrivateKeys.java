/*
 * Schema upgrade that passes no default entries to SimpleUpgrader and only names
 * platform_private_key as a newly added object.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddPlatformPrivateKeys extends SimpleUpgrader {

    public AddPlatformPrivateKeys() {
        super();
    }

    @Override
    public String[] getNamesOfAddedObjects() {
        return namesOfAddedObjects("platform_private_key");
    }

}
