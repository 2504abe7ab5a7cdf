/*
 * Registers defaults for two basestation columns: local becomes true and wrong_uuid becomes false,
 * both given as SQL literal strings.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class MakeBaseStationNonSingleton extends SimpleUpgrader{

	public MakeBaseStationNonSingleton(){
		super(
				new DefaultValueSet.DefaultValueEntry( "basestation", "local", "true" ),
				new DefaultValueSet.DefaultValueEntry( "basestation", "wrong_uuid", "false" )
		);
	}

}
