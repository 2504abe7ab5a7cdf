/*
 * Registers one export_profile entry, ready_rule_expression, whose value is null, with the
 * SimpleUpgrader base through its constructor.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet.DefaultValueEntry;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddReadyRuleExpressionToExportProfile extends SimpleUpgrader
{

	public AddReadyRuleExpressionToExportProfile()
	{
		super(
			new DefaultValueEntry("export_profile", "ready_rule_expression", null)
		);
	}
}
