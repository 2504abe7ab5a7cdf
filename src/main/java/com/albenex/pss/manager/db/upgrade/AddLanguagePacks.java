/*
 * Adds the language_pack object and makes no other schema change.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;

public class AddLanguagePacks extends AbstractUpgrader {

  public String[] getNamesOfAddedObjects() {
    return namesOfAddedObjects("language_pack");
  }
}
