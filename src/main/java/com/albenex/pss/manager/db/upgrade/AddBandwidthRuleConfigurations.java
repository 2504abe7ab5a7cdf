/*
 * Adds slow and bandwidth_group to vds_site_bandwidth_rule through SimpleUpgrader, both defaulting
 * to false on existing rows.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddBandwidthRuleConfigurations extends SimpleUpgrader {

   public AddBandwidthRuleConfigurations() {
      super(new DefaultValueSet.DefaultValueEntry("vds_site_bandwidth_rule","slow",false),
            new DefaultValueSet.DefaultValueEntry("vds_site_bandwidth_rule","bandwidth_group",false));
   }

}
