/*
 * Adds the installation_flags table and, after it is created, seeds it with one row holding every
 * flag it defines as false.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.database.hibernate.HibernateEntity;
import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.Sql;

import java.sql.SQLException;

public class AddInstallationFlags extends AbstractUpgrader {
  public String[] getNamesOfAddedObjects() {
    return namesOfAddedObjects("installation_flags");
  }

  @Override
  public void doPostUpgradeOperations(Sql sql) throws SQLException {
    // Inserts version 1 with an id from HibernateEntity.NEXT_HIBERNATE_ID_SQL(). The not exists
    // guard does nothing when a row is already present, so a rerun adds no duplicate.
    sql.addExecute(
        "insert into installation_flags ( id, version, clean_incident, clean_odd_deleted_video_files, " +
        "filled_in_video_file_end_times, missed_upgraders_run ) select " + HibernateEntity.NEXT_HIBERNATE_ID_SQL() + ", 1, false, false, " +
        "false, false where not exists (select * from installation_flags) "
    );
    super.doPostUpgradeOperations(sql);
  }
}
