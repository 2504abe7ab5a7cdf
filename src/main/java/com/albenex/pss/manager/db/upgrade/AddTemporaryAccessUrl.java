/*
 * Only registers the new temporary_access_url object with the upgrade framework; no data is
 * migrated.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;

public class AddTemporaryAccessUrl extends AbstractUpgrader {
    @Override
    public String[] getNamesOfAddedObjects() {
        return namesOfAddedObjects("temporary_access_url");
    }
}
