/*
 * Upgrade step adding defaults for two installation_flags columns,
 * hash_vehicle_admin_password_with_pbkdf2 and mark_fips_compliant_device_profiles, each set to the
 * value returned by D._false().
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddFipsComplianceInstallationFlags extends SimpleUpgrader {

    public AddFipsComplianceInstallationFlags() {
        // This class overrides no hook, so apart from these defaults it relies entirely on
        // SimpleUpgrader's own behaviour.
        super(
                new DefaultValueSet.DefaultValueEntry("installation_flags",
                        "hash_vehicle_admin_password_with_pbkdf2",
                        D._false()),
                new DefaultValueSet.DefaultValueEntry("installation_flags",
                        "mark_fips_compliant_device_profiles",
                        D._false())
        );
    }
}
