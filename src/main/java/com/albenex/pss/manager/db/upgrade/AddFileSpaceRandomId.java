/*
 * Upgrade step that adds file_space random_id with a default of 0 and then numbers the existing
 * rows.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;
import com.albenex.pss.manager.schema.Sql;

import java.sql.SQLException;

public class AddFileSpaceRandomId extends SimpleUpgrader {

    public AddFileSpaceRandomId() {
        super(new DefaultValueSet.DefaultValueEntry("file_space", "random_id", 0l));
    }

    @Override
    public void doPostUpgradeOperations(Sql sql) throws SQLException {
        super.doPostUpgradeOperations(sql);
        // Each row gets its 1-based position in id order, so the values are unique; for example,
        // ids 7, 3 and 12 get random_id 2, 1 and 3.
        sql.addExecute("update file_space fs set random_id = x.random_id "
                + "FROM (  select id, ROW_NUMBER() OVER (ORDER BY id) as random_id  "
                + " FROM file_space) as x WHERE fs.id = x.id");
    }

}
