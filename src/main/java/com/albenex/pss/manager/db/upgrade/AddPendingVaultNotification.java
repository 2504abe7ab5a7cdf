/*
 * Schema upgrade with no column changes; it only names pending_vault_notification as a newly added
 * object.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;

public class AddPendingVaultNotification extends AbstractUpgrader {

    @Override
    public String[] getNamesOfAddedObjects() {
        return namesOfAddedObjects("pending_vault_notification");
    }

}
