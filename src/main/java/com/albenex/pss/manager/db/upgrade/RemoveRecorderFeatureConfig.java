/*
 * Schema upgrade step whose only change is listing device_caps_configuration as a removed object
 * through the inherited helper.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;

/**
 * Removes the device capabilities configuration table.
 * 
 */
public class RemoveRecorderFeatureConfig extends AbstractUpgrader {

  @Override
  public String[] getNamesOfRemovedObjects() {
    return super.namesOfRemovedObjects("device_caps_configuration");
  }

}
