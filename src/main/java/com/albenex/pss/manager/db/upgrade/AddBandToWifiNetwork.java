/*
 * Adds ignore24xx_mhz and ignore5xxx_mhz to both wifi_profile_network and pss_user_wifi_networks.
 * All four new columns start out false on existing rows.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddBandToWifiNetwork extends SimpleUpgrader {

   public AddBandToWifiNetwork() {
      super(new DefaultValueSet.DefaultValueEntry("wifi_profile_network","ignore24xx_mhz",false),
            new DefaultValueSet.DefaultValueEntry("wifi_profile_network","ignore5xxx_mhz",false),
            new DefaultValueSet.DefaultValueEntry("pss_user_wifi_networks","ignore24xx_mhz",false),
            new DefaultValueSet.DefaultValueEntry("pss_user_wifi_networks","ignore5xxx_mhz",false));
   }

}
