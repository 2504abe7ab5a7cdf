/*
 * Schema upgrade step whose only change is listing the feature_licence table as a removed object.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;

/**
 * Removes the feature licence table.
 * 
 */
public class RemoveFeatureLicense extends AbstractUpgrader {

  @Override
  public String[] getNamesOfRemovedObjects() {
    return namesOfRemovedObjects("feature_licence");
  }

}
