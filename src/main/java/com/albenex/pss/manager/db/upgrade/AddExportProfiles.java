/*
 * Upgrade step that replaces the old export profile type numbers with rows in a new export_profile
 * table and links jobs and settings to those rows by id. Before the restructure it copies each
 * job's old profile and the auto-export profile from settings into temporary tables. It also reads
 * the watermark and DVD format settings into fields, because those columns are dropped. After the
 * restructure it inserts one hidden, disabled profile for each ExportProfileType, relinks
 * export_job and settings through the saved type numbers, and drops the temporary tables. The
 * fields carry state between the pre-upgrade and post-upgrade calls, so both must run on the same
 * instance, in that order.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.database.hibernate.HibernateEntity;
import com.albenex.pss.manager.model.ExportProfile;
import com.albenex.pss.manager.model.ExportProfileType;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;
import com.albenex.pss.manager.schema.Sql;
import com.albenex.pss.manager.schema.Table;

import java.sql.SQLException;

public class AddExportProfiles extends SimpleUpgrader {
    public AddExportProfiles() {
        // settings.incident_auto_export_profile_id starts as null. export_job.export_profile_id
        // starts at 0 and stays 0 for any job the post-upgrade join does not match.
        // setup_export_profiles starts as false.
        super(
                new DefaultValueSet.DefaultValueEntry("settings", "incident_auto_export_profile_id",
                        null),
                new DefaultValueSet.DefaultValueEntry("export_job", "export_profile_id", 0l),
                new DefaultValueSet.DefaultValueEntry("installation_flags", 
                        "setup_export_profiles", false)
                );
    }

    @Override
    public String[] getNamesOfRestructuredTables() {
        return namesOfRestructuredTables(
            "settings",
            "export_job",
            "installation_flags",
            "vds_site_export"
        );
    }


    @Override
    public String[] getNamesOfAddedObjects() {
        return namesOfAddedObjects("export_profile");
    }


    @Override
    public String getRenamedColumnName(Table table, Column column) {
        // The vds_site_export column keeps its data under the name export_profile_type; each
        // settings and export_job column listed below maps to null and is dropped after its value
        // has been saved.
        if(column.namesMatch(table, "vds_site_export", "export_profile")) {
            return "export_profile_type";
        } else if(column.namesMatch(table, "settings", "incident_auto_export_metadata")) {
            return null;
        } else if(column.namesMatch(table, "settings", "incident_auto_export_original")) {
            return null;
        } else if(column.namesMatch(table, "settings", "incident_auto_export_profile")) {
            return null;
        } else if(column.namesMatch(table, "settings", "watermark_exports")) {
            return null;
        } else if(column.namesMatch(table, "settings", "default_dvd_format")) {
            return null;
        } else if(column.namesMatch(table, "export_job", "profile")) {
            return null;
        } else {
            return super.getRenamedColumnName(table, column);
        }
    }
    
    @Override
    public String[] getNamesOfReconstrainedTables() {
        return namesOfReconstrainedTables(
            "settings",
            "export_job"
        );
    }

    /**
     * Set in doPreUpgradeOperations and read when the profile rows are built; it stays false if
     * settings has no row.
     */
    boolean watermarkExports;
    /**
     * Stays null when settings has no row or default_dvd_format is 0, and null leads to
     * NOT_APPLICABLE for ntsc_dvd.
     */
    Boolean defaultNtscDvd;

    @Override
    public void doPreUpgradeOperations(Sql sql) throws SQLException {
        /*
         * Save the incident auto export profile, as before we just saved one
         * profile, not an id. Also save the profile of each export job before
         * dropping that column, but save the id of the export job to temp table.
         */
        sql.addExecute("create temporary table export_job_profiles ( id int8, profile int4 )");
        sql.addExecute("insert into export_job_profiles (id, profile) select id, profile from export_job");
        // ANALYZE gives the planner row counts for the join in the post-upgrade update.
        sql.addExecute(" analyze export_job_profiles");
        sql.addExecute("create temporary table incident_auto_export_profile ( profile int4 )");
        sql.addExecute("insert into incident_auto_export_profile (profile) "
                + "select incident_auto_export_profile from settings");
        // Only the first row of settings is read; if there is no row, both fields keep their
        // defaults.
        sql.addQuery("select watermark_exports, default_dvd_format from settings", 
            rs -> {
                if(rs.next()) {
                    watermarkExports = rs.getBoolean(1);
                    // Example: format 2 sets defaultNtscDvd to true, format 1 sets it to false,
                    // and format 0 leaves it null.
                    if(rs.getInt(2) != 0)
                        defaultNtscDvd = rs.getInt(2) == 2;
                }
            });
        // The superclass pre-upgrade work runs last, after every old value has been saved.
        super.doPreUpgradeOperations(sql);
    }

    @Override
    public void doPostUpgradeOperations(Sql sql) throws SQLException {
        super.doPostUpgradeOperations(sql);
        // Each enum constant gets one profile whose type is the constant's ordinal, so the joins
        // below match an old profile number n to the profile whose type is n.
        for(ExportProfileType profileType: ExportProfileType.values()) {
            // Each profile is hidden, disabled, not default and unnamed. watermark is YES or NO
            // from the old setting, and ntsc_dvd is NOT_APPLICABLE, YES or NO from the old DVD
            // format. Example: watermarkExports false and format 1 give watermark NO and ntsc_dvd
            // NO.
            sql.addExecute("insert into export_profile (id, version, visible, enabled, "
                + "default_profile, type, name, title_pages, overlay, "
                + "watermark, original_footage, confidential_metadata, ntsc_dvd) values ("
                + HibernateEntity.NEXT_HIBERNATE_ID_SQL() + ", 0, false, false, "
                + "false, " 
                + profileType.ordinal() + ", "
                + "'', 0, 0"
                + ", " + (watermarkExports ? ExportProfile.OptionalExportBool.YES : ExportProfile.OptionalExportBool.NO).ordinal()
                + ", 0, 0,"
                + (defaultNtscDvd == null ? ExportProfile.OptionalExportBool.NOT_APPLICABLE
                        : (defaultNtscDvd ? ExportProfile.OptionalExportBool.YES : ExportProfile.OptionalExportBool.NO)).ordinal()
                + ")");        
        }
        /*
         * Point every export job at the profile created for its old profile
         * type, and set content flag 256 on it.
         */
        sql.addExecute("update export_job set "
            + "export_profile_id = ep.id, "
            + "content_flags = content_flags | 256 from export_job_profiles ejp "
            + "join export_profile ep ON ejp.profile = ep.type "
            + "where ejp.id = export_job.id");
        /*
         * Update the incident auto export profile entry in settings to point at
         * the id of the export profile that used to be the enabled automatic
         * export profile.
         */
        sql.addExecute("update settings set incident_auto_export_profile_id = ep.id from incident_auto_export_profile iaep "
                + "join export_profile ep ON iaep.profile = ep.type "
                + "where settings.incident_auto_export_enabled");
        // Both temporary tables are dropped after the two updates that read them.
        sql.addExecute("drop table export_job_profiles");
        sql.addExecute("drop table incident_auto_export_profile");

    }
}
