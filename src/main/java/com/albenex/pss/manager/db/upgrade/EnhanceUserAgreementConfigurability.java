/*
 * Registers default values for four user-agreement columns of settings: a null change time, SQL
 * empty-string literals for the title and acceptance text, and false for the requirement flag.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class EnhanceUserAgreementConfigurability extends SimpleUpgrader{

	public EnhanceUserAgreementConfigurability(){
		super(
				new DefaultValueSet.DefaultValueEntry( "settings", "last_user_agreement_change", null ),
				new DefaultValueSet.DefaultValueEntry( "settings", "user_agreement_acceptance_text", "''" ),
				new DefaultValueSet.DefaultValueEntry( "settings", "user_agreement_title", "''" ),
				new DefaultValueSet.DefaultValueEntry( "settings", "require_user_agreement", false )
		);
	}
}
