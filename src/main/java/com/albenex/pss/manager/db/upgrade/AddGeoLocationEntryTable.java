/*
 * Moves stored geo coordinates out of video_file and into the added geo_location_entry table.
 * Before the restructure, rows with a non-null location_lat are copied into a temporary table.
 * After the restructure, each copied row becomes one geo_location_entry row. The temporary table
 * is then dropped, and the superclass step runs last.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.database.hibernate.HibernateEntity;
import com.albenex.pss.manager.model.GeoFixEntry;
import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.Sql;
import com.albenex.pss.manager.schema.Table;

import java.sql.SQLException;

public class AddGeoLocationEntryTable extends AbstractUpgrader {

    @Override
    public String[] getNamesOfRestructuredTables() {
        return namesOfRestructuredTables("video_file");
    }

    @Override
    public String[] getNamesOfAddedObjects() {
        return namesOfAddedObjects("geo_location_entry");
    }

    @Override
    public String getRenamedColumnName(Table tableBeingUpgraded, Column columnBeingUpgraded) {
        // These two coordinate columns get null instead of the superclass's answer, and their
        // values survive only through the temporary copy.
        if (columnBeingUpgraded.namesMatch(tableBeingUpgraded, "video_file", "location_lat")) {
            return null;
        }
        if (columnBeingUpgraded.namesMatch(tableBeingUpgraded, "video_file", "location_lng")) {
            return null;
        }
        return super.getRenamedColumnName(tableBeingUpgraded, columnBeingUpgraded);
    }

    @Override
    public void doPreUpgradeOperations(Sql theSqlHelper) throws SQLException {
        // The copy runs before the superclass step. Being a temporary table, it must still exist
        // in the same session when doPostUpgradeOperations reads it.
        theSqlHelper.addExecute("create temporary table tmp_video_file_geo_locations as select device_id, operator_id, start_time_stamp, location_lat, location_lng from video_file where location_lat is not null");
        super.doPreUpgradeOperations(theSqlHelper);
    }

    @Override
    public void doPostUpgradeOperations(Sql theSqlHelper) throws SQLException {
        // now shift all the geo data from the video files into the new table
        theSqlHelper.addExecute("insert into geo_location_entry (id, version, device_id, operator_id, time_stamp, lat, lng, deleted, source) select " + HibernateEntity.NEXT_HIBERNATE_ID_SQL() + ", 1,device_id, operator_id, start_time_stamp, location_lat, location_lng, 'f', "
                                + GeoFixEntry.GeoLocationSource.USER.ordinal() + " from tmp_video_file_geo_locations");
        // The drop runs only after the insert has read every copied row.
        theSqlHelper.addExecute("drop table tmp_video_file_geo_locations");
        super.doPostUpgradeOperations(theSqlHelper);
    }
}
