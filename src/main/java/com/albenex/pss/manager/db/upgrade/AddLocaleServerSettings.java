/*
 * Adds settings.server_locale, whose default is the SQL string 'en', and
 * settings.use_server_locale_for_login, whose default is false.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddLocaleServerSettings extends SimpleUpgrader {
  public AddLocaleServerSettings() {
    super(new DefaultValueSet.DefaultValueEntry("settings", "server_locale", "'en'"),
          new DefaultValueSet.DefaultValueEntry("settings", "use_server_locale_for_login", false));
  }
}
