/*
 * Upgrade step for VDS site bandwidth rules that adds the vds_site_bandwidth_rule object and a
 * bandwidth_rule column on vds_site_account defaulting to null, and lists vds_site_account for
 * reconstraining.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddVdsSiteBandwidthRule extends SimpleUpgrader {
    public AddVdsSiteBandwidthRule() {
        super(
                new DefaultValueSet.DefaultValueEntry("vds_site_account", "bandwidth_rule", null)
        );
    }

    @Override
    public String[] getNamesOfAddedObjects() {
        return namesOfAddedObjects(
                "vds_site_bandwidth_rule"
        );
    }

    /**
     * Lists the same table that gains bandwidth_rule, where existing sites start with no rule.
     */
    @Override
    public String[] getNamesOfReconstrainedTables() {
        return namesOfReconstrainedTables(
                "vds_site_account"
        );
    }
}
