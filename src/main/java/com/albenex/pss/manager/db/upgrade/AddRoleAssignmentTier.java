/*
 * Gives pss_role a role_assignment_tier column whose default comes from
 * PssRole.DEFAULT_ASSIGNMENT_TIER, so the seeded value follows that constant rather than a literal
 * written here.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.model.users.PssRole;
import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddRoleAssignmentTier extends SimpleUpgrader
{
    public AddRoleAssignmentTier()
    {
        super(new DefaultValueSet.DefaultValueEntry("pss_role", "role_assignment_tier", PssRole.DEFAULT_ASSIGNMENT_TIER));
    }
}
