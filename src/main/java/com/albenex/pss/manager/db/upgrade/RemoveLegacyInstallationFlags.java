/*
 * Rebuilds the installation_flags table without a fixed set of flag columns. getRenamedColumnName
 * returns null for the listed names on that table only. Every other column, on any table, goes to
 * the superclass's mapping.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.Table;
import com.albenex.pss.util.StringUtil;

import java.util.Set;

public class RemoveLegacyInstallationFlags extends AbstractUpgrader {

    /**
     * 21 column names. Set.of rejects duplicate entries when the class loads.
     */
    private final static Set<String> DELETED_INSTALLATION_FLAGS = Set.of(
            "clean_odd_deleted_video_files",
            "clean_incident",
            "filled_in_video_file_end_times",
            "missed_upgraders_run",
            "password_complexity",
            "sanitized_video_file_times",
            "reset_report_dates_to_utc_midnight",
            "audit_log_charger_events_last_processed_device",
            "cleaned_orphaned_attached_files",
            "audit_log_audit_location_basestation_last_processed_id",
            "resent_recorder_admin",
            "re_replicate_user_app_config",
            "add_default_event_category_fields",
            "removed_gps_points",
            "audit_log_client_name_last_processed_id",
            "gps_point_last_processed_device_id",
            "re_replicated_users",
            "deleted_attachment_file_spaces",
            "deleted_disabled_roles",
            "added_defaultx100x200button_action",
            "updated_password_hashes"
    );

    @Override
    public String[] getNamesOfRestructuredTables() {
        return namesOfRestructuredTables("installation_flags");
    }

    @Override
    public String getRenamedColumnName(Table table, Column column) {
        // Columns of other tables are not checked against the set, so a flag name reused elsewhere
        // is kept.
        if (!StringUtil.areEqual("installation_flags", table.getName())) {
            return super.getRenamedColumnName(table, column);
        }
        if (DELETED_INSTALLATION_FLAGS.contains(column.getName())) {
            return null;
        }
        return super.getRenamedColumnName(table, column);
    }
}
