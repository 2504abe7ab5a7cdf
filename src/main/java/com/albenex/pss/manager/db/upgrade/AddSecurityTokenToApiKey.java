/*
 * Adds a security_token column to api_key, giving its default entry a null value.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddSecurityTokenToApiKey extends SimpleUpgrader
{
	public AddSecurityTokenToApiKey()
	{
		super(
				new DefaultValueSet.DefaultValueEntry("api_key", "security_token", null));
	}
}
