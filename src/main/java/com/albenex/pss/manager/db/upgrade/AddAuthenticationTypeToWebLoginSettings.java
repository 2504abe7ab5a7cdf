/*
 * Adds two_factor_authentication_type to settings with the ordinal of PER_ROLE as its default, so
 * the stored number depends on the order of the TwoFactorAuthenticationType constants.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.model.TwoFactorAuthenticationType;
import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddAuthenticationTypeToWebLoginSettings extends SimpleUpgrader {

   public AddAuthenticationTypeToWebLoginSettings() {
      super(new DefaultValueSet.DefaultValueEntry("settings", "two_factor_authentication_type", TwoFactorAuthenticationType.PER_ROLE.ordinal()));
   }

}
