/*
 * Adds the columns used for user and role replication. Two settings switches start off. pss_group
 * gets a nullable central_role_id. In configuration, the central basestation id starts as an empty
 * string, while the two hashes and the last user version number start as null.
 * pss_user.origin_flags starts at 0L, with no bits set.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddUserAndRoleReplication extends SimpleUpgrader {
    public AddUserAndRoleReplication() {
        // String defaults carry their own SQL quotes ("''"); null, Boolean and numeric defaults do
        // not.
        super(new DefaultValueSet.DefaultValueEntry("settings", "vds_replicate_roles", false),
                new DefaultValueSet.DefaultValueEntry("settings", "vds_replicate_users", false),
                new DefaultValueSet.DefaultValueEntry("pss_group", "central_role_id", null),
                new DefaultValueSet.DefaultValueEntry("configuration", "central_basestation_id", "''"),
                new DefaultValueSet.DefaultValueEntry("configuration", "role_configuration_hash", null),
                new DefaultValueSet.DefaultValueEntry("configuration", "password_complexity_hash", null),
                new DefaultValueSet.DefaultValueEntry("configuration", "last_user_version_number", null),
                new DefaultValueSet.DefaultValueEntry("pss_user", "origin_flags", 0L));
    }
}
