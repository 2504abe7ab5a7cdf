/*
 * Adds auto_incident_creation_hash to configuration through SimpleUpgrader, with existing rows
 * defaulting to an empty SQL string literal.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddAutoIncidentCreationHashToConfiguration extends SimpleUpgrader{

   public AddAutoIncidentCreationHashToConfiguration() {
      super( new DefaultValueSet.DefaultValueEntry( "configuration", "auto_incident_creation_hash", "''" ) );
   }
}
