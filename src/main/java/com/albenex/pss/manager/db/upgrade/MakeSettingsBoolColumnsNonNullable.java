/*
 * Replaces nulls in eight boolean columns of settings with defaults. The framework then
 * restructures and reconstrains settings so that those columns can no longer be null.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.Sql;
import com.albenex.pss.manager.schema.Table;

import java.sql.SQLException;

public class MakeSettingsBoolColumnsNonNullable extends AbstractUpgrader {


    /**
     * The fill is added to sql after the superclass's pre-upgrade statements.
     */
    public void doPreUpgradeOperations(Sql sql) throws SQLException {
        super.doPreUpgradeOperations(sql);

        // COALESCE keeps any stored value and replaces only null. A null recontain_to_mp4 becomes
        // false, a null device_discovery_enabled becomes true, and a stored false stays false. The
        // three SSL columns take InitSettings.DEFAULT_WEBSERVER_SSL, whose string form is pasted
        // into the SQL and so must read as a boolean literal.
        sql.addExecute("update settings set recontain_to_mp4 = COALESCE( recontain_to_mp4, false )," +
                "server_listen_ssl = COALESCE( server_listen_ssl, "+ InitSettings.DEFAULT_WEBSERVER_SSL +" )," +
                "server_public_ssl = COALESCE( server_public_ssl, "+ InitSettings.DEFAULT_WEBSERVER_SSL +" )," +
                "vds_connect_to_server = COALESCE( vds_connect_to_server, false )," +
                "vds_server_rmi_use_ssl = COALESCE( vds_server_rmi_use_ssl, "+ InitSettings.DEFAULT_WEBSERVER_SSL +" )," +
                "device_discovery_enabled = COALESCE( device_discovery_enabled, true)," +
                "thumbnails_preview_enabled = COALESCE( thumbnails_preview_enabled, false )," +
                "touch_assign_full_battery_required = COALESCE( touch_assign_full_battery_required, false )");
    }

    /**
     * For settings.webserver_enabled this returns null instead of the inherited rename answer, and
     * other columns defer to AbstractUpgrader.
     */
    @Override
    public String getRenamedColumnName(Table newTable, Column newColumn) {
        if (newColumn.namesMatch(newTable, "settings", "webserver_enabled")) {
            return null;
        } else {
            return super.getRenamedColumnName(newTable, newColumn);
        }
    }

    @Override
	public String[] getNamesOfRestructuredTables() {
		return namesOfRestructuredTables("settings");
	}
	
	
	@Override
	public String[] getNamesOfReconstrainedTables() {
		return namesOfReconstrainedTables("settings");
	}

}
