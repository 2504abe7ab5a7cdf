/*
 * Declares backup_file as a newly added object. After the upgrade, it flags every file_space row
 * in the BACKUPS category as needing an upgrade.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.model.filesystem.Filesystem;
import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.Sql;

import java.sql.SQLException;

public class AddBackupFiles extends AbstractUpgrader {

   @Override
   public String[] getNamesOfAddedObjects() {
      return namesOfAddedObjects("backup_file");
   }

   @Override
   public void doPostUpgradeOperations( final Sql sql ) throws SQLException {
      // The category is matched by enum ordinal, and this update is queued before the base post
      // steps.
      sql.addExecute("update file_space set upgrade_required = "+D._true()+" where category = "+Filesystem.FileSpaceCategory.BACKUPS.ordinal());
      super.doPostUpgradeOperations( sql );
   }
}
