package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;
import com.albenex.pss.manager.schema.Sql;

import java.sql.SQLException;

/**
 * Defaults the "size" of reports and exports to null and marks attached files
 * as uploaded only when they already have a size and a file space.
 *
 */
public class UpgradeExportsAndReportsToNewAllocationScheme extends SimpleUpgrader {

    public UpgradeExportsAndReportsToNewAllocationScheme() {
        // Existing rows start with a null size and are marked as not uploaded.
        super(new DefaultValueSet.DefaultValueEntry("report_job", "size", null),
              new DefaultValueSet.DefaultValueEntry("export_job", "size", null),
              new DefaultValueSet.DefaultValueEntry("attached_file", "uploaded", false) );
    }
    
    @Override
    public void doPostUpgradeOperations(Sql sql) throws SQLException {
        super.doPostUpgradeOperations(sql);
        
        // Only files that already have a size and a file space count as uploaded.
        String allocateIfUploadedExists =
                "update attached_file set uploaded = true where size is not null and file_space_id is not null";
        sql.addExecute(allocateIfUploadedExists);
    }
}
