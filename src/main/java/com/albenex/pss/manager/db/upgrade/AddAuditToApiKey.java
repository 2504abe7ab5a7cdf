/*
 * Adds an audit column to api_key whose default is the SQL expression returned by D._false().
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddAuditToApiKey extends SimpleUpgrader {

   public AddAuditToApiKey() {
      super(new DefaultValueSet.DefaultValueEntry("api_key", "audit", D._false() ) );
   }
}
