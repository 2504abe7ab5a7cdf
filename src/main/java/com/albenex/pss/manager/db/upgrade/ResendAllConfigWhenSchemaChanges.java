/*
 * Adds local_permissions_hash and local_schema_fingerprint to configuration, with an empty string
 * literal as the default for existing rows.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class ResendAllConfigWhenSchemaChanges extends SimpleUpgrader {

  public ResendAllConfigWhenSchemaChanges() {
    super(
        new DefaultValueSet.DefaultValueEntry("configuration", "local_permissions_hash", "''"),
        new DefaultValueSet.DefaultValueEntry("configuration", "local_schema_fingerprint", "''"));
  }

}
