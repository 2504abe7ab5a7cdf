/*
 * Adds settings.web_login_user_agreement with an empty SQL string literal as its default, so no
 * agreement text is stored yet.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddUserAgreementToWebLoginSettings extends SimpleUpgrader {
    public AddUserAgreementToWebLoginSettings() {
        super(new DefaultValueSet.DefaultValueEntry("settings", "web_login_user_agreement", "''"));
    }
}
