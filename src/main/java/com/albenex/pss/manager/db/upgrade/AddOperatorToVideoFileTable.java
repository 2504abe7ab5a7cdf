/*
 * Schema upgrade adding video_file.operator_id with a null default and listing video_file as
 * reconstrained. After the base post-upgrade step, it fills the column from each file's device
 * field trip.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;
import com.albenex.pss.manager.schema.Sql;

import java.sql.SQLException;

public class AddOperatorToVideoFileTable extends SimpleUpgrader {

    public AddOperatorToVideoFileTable() {
        super(
                new DefaultValueSet.DefaultValueEntry("video_file", "operator_id", null)
        );
    }

    @Override
    public String[] getNamesOfReconstrainedTables() {
        return namesOfReconstrainedTables("video_file");
    }

    @Override
    public void doPostUpgradeOperations(Sql sql) throws SQLException {
        super.doPostUpgradeOperations(sql);
        // Copies each trip's assigned_operator_id. Rows whose device_field_trip_id matches no
        // device_field_trip row are not updated and keep the null default.
        sql.addExecute(
                "update video_file " +
                        "set operator_id = dft.assigned_operator_id " +
                        "from device_field_trip dft where dft.id = video_file.device_field_trip_id"
        );
    }
}
