/*
 * Gives the base upgrader a single password_complexity entry, max_repeated_chars, paired with the
 * Long value 0.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet.DefaultValueEntry;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddRepeatedCharsToPasswordComplexity extends SimpleUpgrader
{

	public AddRepeatedCharsToPasswordComplexity()
	{
		super(
			new DefaultValueEntry("password_complexity", "max_repeated_chars", 0L)
		);
	}
}
