/*
 * Adds the installation_flags column o_auth2mapping_setup with a default of false, through one
 * entry passed to SimpleUpgrader.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddSetupOAuth2Mapping extends SimpleUpgrader
{
    public AddSetupOAuth2Mapping()
    {
        super( new DefaultValueSet.DefaultValueEntry(                 
            "installation_flags", "o_auth2mapping_setup", false ) );
    }
}
