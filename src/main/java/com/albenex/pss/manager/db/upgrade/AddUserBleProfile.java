/*
 * Upgrade step whose only change is naming user_ble_profile as a newly added schema object.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;

public class AddUserBleProfile extends AbstractUpgrader {
    @Override
    public String[] getNamesOfAddedObjects() {
        return namesOfAddedObjects("user_ble_profile");
    }
}
