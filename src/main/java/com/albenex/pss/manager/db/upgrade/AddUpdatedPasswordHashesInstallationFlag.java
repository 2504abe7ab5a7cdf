/*
 * Adds installation_flags.updated_password_hashes, defaulting to false, so existing rows read
 * false until something sets the flag.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddUpdatedPasswordHashesInstallationFlag extends SimpleUpgrader {
    public AddUpdatedPasswordHashesInstallationFlag() {
        super(new DefaultValueSet.DefaultValueEntry("installation_flags", "updated_password_hashes", false));
    }
}
