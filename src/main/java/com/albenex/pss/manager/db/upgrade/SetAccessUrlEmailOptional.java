/*
 * Lists temporary_access_url as the only table whose constraints this upgrader rebuilds; it adds
 * no data steps of its own.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;

public class SetAccessUrlEmailOptional extends AbstractUpgrader {

    @Override
    public String[] getNamesOfReconstrainedTables() {
        
        return namesOfReconstrainedTables("temporary_access_url");
    }
}
