/*
 * Registers false as the default for the restricted column on incident, so existing incidents
 * start unrestricted.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddIncidentRestriction extends SimpleUpgrader {
  public AddIncidentRestriction() {
    super(new DefaultValueSet.DefaultValueEntry("incident", "restricted", false));
  }
}
