/*
 * Replaces video_file.download_dc_id with download_location_id, a reference to an audit_location
 * row. doPreUpgradeOperations snapshots each undeleted file's id, download_dc_id and basestation
 * into the temporary table vf_locations before the base work runs. doPostUpgradeOperations turns
 * the distinct pairs into audit_location rows, writes their ids into video_file and drops the
 * temporary tables. The two steps share only the vf_locations name, so the pre step must run
 * first.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.database.hibernate.HibernateEntity;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;
import com.albenex.pss.manager.schema.Sql;
import com.albenex.pss.manager.schema.Table;

import java.sql.SQLException;

public class AddVideoFileDownloadLocation extends SimpleUpgrader {
    /**
     * download_location_id starts null, and files given no location in the post step keep that
     * null.
     */
    public AddVideoFileDownloadLocation() {
        super(
            new DefaultValueSet.DefaultValueEntry("video_file", "download_location_id", null)
        );
    }

    /**
     * Returning null keeps download_dc_id out of the carry-over, which leaves the snapshot in
     * vf_locations as the only source of its values.
     */
    @Override
    public String getRenamedColumnName( Table table, Column column ) {
        // download_dc_id is not carried over under a new name

        if ( column.namesMatch( table, "video_file", "download_dc_id" ) ) {
            return null;
        }
        else {
            return super.getRenamedColumnName( table, column );
        }
    }

    /**
     * video_file, which gains download_location_id in this step, is the table listed for
     * reconstraining.
     */
    @Override
    public String[] getNamesOfReconstrainedTables() {
        return namesOfReconstrainedTables( "video_file" );
    }

    /**
     * The basestation is the file space's basestation when the file has one, otherwise the id of
     * the basestation row passing the is_local filter. Files with a deletion_time_stamp are left
     * out of the snapshot and never get a location.
     */
    @Override
    public void doPreUpgradeOperations( Sql sql ) throws SQLException {
        // This literal must match the one resolved in doPostUpgradeOperations.
        String htVfLocations = "vf_locations";

        // Preupgrade step: copy locations into a temporary table
        sql.addExecute(
                D.selectIntoTemporaryTable(
                        htVfLocations,
                        "vf.id as vf_id, vf.download_dc_id, " +
                        "coalesce( fs.basestation_id, b.id ) as basestation_id" ) +
                " from video_file vf " +
                "left outer join file_space fs on vf.site_file_space_id = fs.id " +
                " cross join " +
                "   basestation b " +
                "where b.is_local " + D.isTrue() + " " +
                " and vf.deletion_time_stamp is null" );
        sql.addExecute( D.updateTempTableStats( htVfLocations ) );

        // The base is called after the snapshot statements are added, so the snapshot statements
        // come ahead of the base's statements.
        super.doPreUpgradeOperations( sql );
    }

    /**
     * Each distinct (download_dc_id, basestation) pair gets one row in vf_new_locations. Any
     * audit_location row missing for a pair is inserted with a new id and version 0. Each pair is
     * then matched again on the same five columns to pick up its id, whether the row was inserted
     * or already existed.
     */
    @Override
    public void doPostUpgradeOperations( Sql sql ) throws SQLException {
        String htVfLocations = D.tmpTable( "vf_locations" );
        // Every pair gets usb false, ssid null and the dock controller's did and short_id, which
        // are both null when download_dc_id is null or unmatched. For example, three files at (dc
        // 7, basestation 1) and one at (null, basestation 1) give two rows.
        String htVfNewLocations = "vf_new_locations";

        // Postupgrade step
        sql.addExecute(
                D.selectIntoTemporaryTable(
                        htVfNewLocations,
                        "cast(null as " + D.bigInt() + ") as new_location_id, download_dc_id, basestation_id, " +
                                D._false() + " as usb, " +
                                "cast(null as " + D.string( 255 ) + ") as ssid, " +
                                "dc.did as dock_controller_did, dc.short_id as dock_controller_name" ) +
                        "from   " +
                        "(select distinct download_dc_id, basestation_id " +
                        "   from " + htVfLocations + ") x " +
                        "left outer join " +
                        "  dock_controller dc on dc.id = x.download_dc_id" );
        sql.addExecute( D.updateTempTableStats( htVfNewLocations ) );

        // name of the temporary table as used in queries
        String htVfNewLocationsTable = D.tmpTable( htVfNewLocations );

        // insert locations that don't exist yet
        sql.addExecute(
                "insert into audit_location (id, version, basestation_id, usb, ssid, dock_controller_did, dock_controller_name) " +
                "select " + HibernateEntity.NEXT_HIBERNATE_ID_SQL() + ", 0, nl.basestation_id, " +
                        "nl.usb, nl.ssid, nl.dock_controller_did, nl.dock_controller_name " +
                "from " + htVfNewLocationsTable + " nl " +
                "where not exists ( " +
                "  select * " +
                "  from audit_location al " +
                "  where " +
                "     al.basestation_id = nl.basestation_id and " +
                "     al.usb = nl.usb and " +
                "     " + D.notDistinct( "al.ssid", "nl.ssid" ) + " and " +
                "     " + D.notDistinct( "al.dock_controller_did", "nl.dock_controller_did" ) + " and " +
                "     " + D.notDistinct( "al.dock_controller_name", "nl.dock_controller_name" ) +
                ")" );

        // Fill new locations now
        sql.addExecute(
                "update " + htVfNewLocationsTable + " set new_location_id = al.id " +
                "from audit_location al " +
                "where " +
                "   al.basestation_id = " + htVfNewLocationsTable + ".basestation_id and " +
                "   al.usb = " + htVfNewLocationsTable + ".usb and " +
                "   " + D.notDistinct( "al.ssid", htVfNewLocationsTable + ".ssid" ) + " and " +
                "   " + D.notDistinct( "al.dock_controller_did", htVfNewLocationsTable + ".dock_controller_did" ) + " and " +
                "   " + D.notDistinct( "al.dock_controller_name", htVfNewLocationsTable + ".dock_controller_name" )
        );

        sql.addDebugDump( "select * from " + htVfNewLocationsTable );
        // A file takes the id of the row matching its basestation and download_dc_id; rows whose
        // id is still null are skipped, which leaves the file's column null.
        sql.addExecute(
            "update video_file set download_location_id = nl.new_location_id "  +
            "from " + htVfLocations + " dl " +
            "   join " + htVfNewLocationsTable + " nl on " +
            "  dl.basestation_id = nl.basestation_id and " +
            "  " + D.notDistinct( "dl.download_dc_id", "nl.download_dc_id" )  +
            " where " +
            "   video_file.id = dl.vf_id and nl.new_location_id is not null" );
        // Both temporary tables are read by the update above, so they are dropped only after it.
        sql.addExecute( "drop table " + htVfNewLocationsTable );
        sql.addExecute( "drop table " + htVfLocations );

         super.doPostUpgradeOperations( sql );
    }

}
