/*
 * Declares api_key as a newly added object for the AbstractUpgrader base.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;

public class AddApiKeys extends AbstractUpgrader {

   @Override
   public String[] getNamesOfAddedObjects() {
      return namesOfAddedObjects("api_key");
   }

}
