/*
 * Upgrade step for user pairing replication that declares a null default for
 * configuration.last_user_pairing_version_number and for user_ble_profile.edit_timestamp, so
 * existing rows start with no version number and no edit timestamp.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddUserPairingProfileReplication extends SimpleUpgrader {
    public AddUserPairingProfileReplication() {
        super(
                new DefaultValueSet.DefaultValueEntry(
                        "configuration",
                        "last_user_pairing_version_number",
                        null
                ),
                new DefaultValueSet.DefaultValueEntry(
                        "user_ble_profile",
                        "edit_timestamp",
                        null
                )
        );
    }

    /**
     * user_ble_profile, the table gaining edit_timestamp in this step, is also listed for
     * reindexing.
     */
    @Override
    public String[] getNamesOfReindexedTables() {
        return namesOfReindexedTables("user_ble_profile");
    }
}
