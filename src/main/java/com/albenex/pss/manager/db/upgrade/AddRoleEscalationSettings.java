/*
 * Adds two settings columns in one upgrade: escalation_timeout_minutes defaulting to 10, given as
 * the long 10L, and escalation_requires_password defaulting to true.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddRoleEscalationSettings extends SimpleUpgrader
{
    public AddRoleEscalationSettings()
    {
        super(
            new DefaultValueSet.DefaultValueEntry("settings","escalation_timeout_minutes", 10L ),
            new DefaultValueSet.DefaultValueEntry( "settings", "escalation_requires_password", true )
        );
    }
}
