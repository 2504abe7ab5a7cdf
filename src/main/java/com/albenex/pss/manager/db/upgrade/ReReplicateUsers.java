/*
 * Registers a default of false for installation_flags.re_replicated_users through the simple
 * upgrader's constructor.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class ReReplicateUsers extends SimpleUpgrader {
  public ReReplicateUsers() {
    super( new DefaultValueSet.DefaultValueEntry( "installation_flags", "re_replicated_users", false ) );
  }
}
