/*
 * Adds automatic, retries, last_failed_time_stamp and profile_id to import_job with defaults
 * false, 0, null and null, and adds automatic to import_profile with a default of false. It also
 * renames import_profile.pattern to profile. Both tables are listed as restructured, and
 * import_job is also listed as reconstrained.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;
import com.albenex.pss.manager.schema.Table;

public class AddAutomaticRetriesLastFailedTimeStampToImportJobProfile extends SimpleUpgrader {

   public AddAutomaticRetriesLastFailedTimeStampToImportJobProfile() {
      super(new DefaultValueSet.DefaultValueEntry("import_job",    "automatic",false),
            new DefaultValueSet.DefaultValueEntry("import_job",    "retries",0L),
            new DefaultValueSet.DefaultValueEntry("import_job",    "last_failed_time_stamp",null),
            new DefaultValueSet.DefaultValueEntry("import_job",    "profile_id",null),
            new DefaultValueSet.DefaultValueEntry("import_profile","automatic",false));
   }

   @Override
   public String getRenamedColumnName(final Table table, final Column column) {
      // Only import_profile.pattern gets a new name; every other column goes through the base
      // class's naming.
      if( column.namesMatch(table,"import_profile","pattern") )
         return "profile";
      else
         return super.getRenamedColumnName(table,column);
   }

   @Override
   public String[] getNamesOfRestructuredTables() {
      return namesOfRestructuredTables("import_profile", "import_job");
   }

   @Override
   public String[] getNamesOfReconstrainedTables() {
      return namesOfReconstrainedTables("import_job");
   }

}
