/*
 * Declares attached_file and incident_attached_file as newly added objects for the
 * AbstractUpgrader base.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;

public class AddAttachedFile extends AbstractUpgrader {

   @Override
   public String[] getNamesOfAddedObjects() {
      return namesOfAddedObjects( "attached_file", "incident_attached_file" );
   }

}
