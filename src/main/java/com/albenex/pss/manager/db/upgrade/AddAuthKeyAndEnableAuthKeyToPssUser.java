/*
 * Adds two_factor_authentication_key and two_factor_authentication_enabled to pss_user through
 * SimpleUpgrader, both with a default of false.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddAuthKeyAndEnableAuthKeyToPssUser extends SimpleUpgrader {

   public AddAuthKeyAndEnableAuthKeyToPssUser() {
      super(new DefaultValueSet.DefaultValueEntry("pss_user", "two_factor_authentication_key", false),
            new DefaultValueSet.DefaultValueEntry("pss_user", "two_factor_authentication_enabled", false));
   }

}
