/*
 * Schema upgrader that registers a default for settings.vma_security_config: a new
 * VmSecurityConfig serialized to JSON by Gson and passed through SqlUtil.sqlString.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.model.VmSecurityConfig;
import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;
import com.albenex.pss.manager.util.SqlUtil;
import com.google.gson.Gson;

public class AddVmaSecurityConfig extends SimpleUpgrader {

	public AddVmaSecurityConfig() {
		super(new DefaultValueSet.DefaultValueEntry("settings", "vma_security_config", SqlUtil.sqlString(new Gson().toJson(new VmSecurityConfig()))));
	}

}
