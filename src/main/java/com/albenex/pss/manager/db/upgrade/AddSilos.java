/*
 * Adds the silo object and a pss_user.silo_id column with a null default, so existing users start
 * without a silo. pss_user is listed both for restructuring and for constraint rebuilding.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddSilos extends SimpleUpgrader {
    public AddSilos() {
        super(new DefaultValueSet.DefaultValueEntry("pss_user", "silo_id", null));
    }

    @Override
    public String[] getNamesOfAddedObjects() {
        return namesOfAddedObjects("silo");
    }

    @Override
    public String[] getNamesOfRestructuredTables() {
        return namesOfRestructuredTables("pss_user");
    }

    @Override
    public String[] getNamesOfReconstrainedTables() {
        return namesOfReconstrainedTables("pss_user");
    }
}
