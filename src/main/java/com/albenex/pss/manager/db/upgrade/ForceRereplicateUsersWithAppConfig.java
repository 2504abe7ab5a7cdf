/*
 * Adds the installation flag re_replicate_user_app_config with a default of true; it runs no SQL
 * of its own.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class ForceRereplicateUsersWithAppConfig extends SimpleUpgrader{

	public ForceRereplicateUsersWithAppConfig(){
		super( new DefaultValueSet.DefaultValueEntry( "installation_flags", "re_replicate_user_app_config", true ) );
	}
}
