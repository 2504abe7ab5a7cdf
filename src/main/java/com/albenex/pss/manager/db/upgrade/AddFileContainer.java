/*
 * Upgrade step that adds a file_container table, drops the file_space properties column and links
 * every file space to one new container. After the restructure it inserts a single standard file
 * system container named Filesystem and points all file_space rows at it.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.database.hibernate.HibernateEntity;
import com.albenex.pss.manager.model.filesystem.FileContainer;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;
import com.albenex.pss.manager.schema.Sql;
import com.albenex.pss.manager.schema.Table;

import java.sql.SQLException;

public class AddFileContainer extends SimpleUpgrader {

    public AddFileContainer() {
        // Existing file spaces hold -1 until the post-upgrade update sets the container id.
        super(new DefaultValueSet.DefaultValueEntry("file_space", "file_container_id", "-1"));
    }

    @Override
    public String[] getNamesOfAddedObjects() {
        return namesOfAddedObjects("file_container");
    }

    @Override
    public String[] getNamesOfRestructuredTables() {
        return namesOfRestructuredTables("file_space");
    }

    @Override
    public String[] getNamesOfReconstrainedTables() {
        return namesOfReconstrainedTables("file_space");
    }

    @Override
    public String getRenamedColumnName(Table table, Column column) {
        if(column.namesMatch(table, "file_space", "properties")) {
            // Null means properties gets no counterpart in the rebuilt file_space table, so the
            // column is dropped.
            return null;
        }
        return super.getRenamedColumnName(table, column);
    }

    @Override
    public void doPostUpgradeOperations(Sql sql) throws SQLException {
        super.doPostUpgradeOperations(sql);
        String fcId = HibernateEntity.NEXT_HIBERNATE_ID_SQL();
        // The single container gets version 0, https false and the STANDARD_FILE_SYSTEM ordinal as
        // its type.
        sql.addExecute("insert into file_container (id, name, version, type, https) "
                + "values (" + fcId + "," + "'Filesystem', 0, "
                        + FileContainer.FileContainerType.STANDARD_FILE_SYSTEM.ordinal()
                + ",false" + ")");
        // The subquery needs file_container to hold exactly this one row at this point; every
        // file_space row then gets its id.
        sql.addExecute("update file_space set file_container_id = "
                + "(select id from file_container)");
    }    
}
