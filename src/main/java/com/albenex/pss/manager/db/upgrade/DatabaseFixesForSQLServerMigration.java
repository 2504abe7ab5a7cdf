/*
 * Changes column types only when DatabaseType reports SQL Server; on any other database, both
 * overrides defer to the base class. The user and domain name columns of domain_user and
 * audit_user become nvarchar(128). Any column typed exactly "datetime" becomes datetime2(3), and
 * any type name containing "varbinary" becomes varbinary(max). The matching list of restructured
 * tables is also reported only on SQL Server.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.database.hibernate.DatabaseType;
import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.AlteredColumnType;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.Table;

import java.sql.Types;

/**
 * Adjusts column types on SQL Server databases.
 *
 */
public class DatabaseFixesForSQLServerMigration extends AbstractUpgrader {
	public DatabaseFixesForSQLServerMigration() {
		super();
	}

	@Override
	public AlteredColumnType getAlteredColumnType(Table table, Column column) {
		if (DatabaseType.get() == DatabaseType.SQLSERVER) {
			// The name checks come first, so these columns become nvarchar(128) whatever their
			// current type is.
			if (column.namesMatch(table, "domain_user", "username")
					|| column.namesMatch(table, "domain_user", "domainname")
					|| column.namesMatch(table, "audit_user", "domain_user_name")
					|| column.namesMatch(table, "audit_user", "domain")
					|| column.namesMatch(table, "audit_user", "user_name")) {
				return new AlteredColumnType(table, column, Types.NVARCHAR, "nvarchar(128)", null);
			} else if ("datetime".equals(column.getTypeName())) {//$NON-NLS-1$
				return new AlteredColumnType(table, column, Types.TIMESTAMP, "datetime2(3)", null);//$NON-NLS-1$
			} else if (column.getTypeName().contains("varbinary")) {
				return new AlteredColumnType(table, column, Types.VARBINARY, "varbinary(max)", null);//$NON-NLS-1$
			}
		}
		return super.getAlteredColumnType(table, column);
	}

	@Override
	public String[] getNamesOfRestructuredTables() {
		if (DatabaseType.get() == DatabaseType.SQLSERVER) {
			return namesOfRestructuredTables("wifi_profile_network", "settings", "audit_log", "pss_user_wifi_networks",
					"vds_site_account", "language_pack", "permission", "export_job_segment", "vds_site_bandwidth_rule",
					"scheduled_report", "pss_user", "device_profile", "vds_site_replication_status",
					"video_file", "file_space", "incident_property", "export_job", "report_job", "pss_group",
					"dashboard_message", "attached_file", "pss_user_stats", "temporary_access_url",
					"incident_video_clip", "custom_field_conditions", "custom_field", "audit_log",
					"device_aux_file", "incident_attached_file", "vds_site_export", "vds_site_connection_history",
					"wifi_profile", "geo_location_entry", "file_container", "device_image",
					"incident", "domain_user", "audit_user");
		} else {
			// Outside SQL Server, the choice of restructured tables is left to the base class.
			return super.getNamesOfRestructuredTables();
		}
	}
}
