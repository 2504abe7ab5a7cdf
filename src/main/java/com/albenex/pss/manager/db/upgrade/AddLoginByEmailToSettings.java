/*
 * Registers a schema upgrade whose only default entry is settings.login_by_email_settings, set to
 * the Gson JSON of LoginByEmailSettings.getDefault() after SqlUtil.sqlString wraps it, so the
 * value reaches SimpleUpgrader as SQL text.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.model.LoginByEmailSettings;
import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;
import com.albenex.pss.manager.util.SqlUtil;
import com.google.gson.Gson;

public class AddLoginByEmailToSettings extends SimpleUpgrader {

    public AddLoginByEmailToSettings() {
        super(
                new DefaultValueSet.DefaultValueEntry("settings", "login_by_email_settings",
                        SqlUtil.sqlString(new Gson().toJson(LoginByEmailSettings.getDefault()))
                )
        );
    }

}
