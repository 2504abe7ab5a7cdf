/*
 * Adds two_factor_authentication_type to pss_group, defaulting to the ordinal of
 * RoleTwoFactorAuthenticationType.DISABLED.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.model.RoleTwoFactorAuthenticationType;
import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddRoleAuthenticationSettingToPssGroup extends SimpleUpgrader
{
    public AddRoleAuthenticationSettingToPssGroup()
    {
        // The enum is stored by ordinal, so reordering the constants of
        // RoleTwoFactorAuthenticationType would change which type this default and existing rows
        // denote.
        super(new DefaultValueSet.DefaultValueEntry( "pss_group", "two_factor_authentication_type", RoleTwoFactorAuthenticationType.DISABLED.ordinal() ) );
    }
}
