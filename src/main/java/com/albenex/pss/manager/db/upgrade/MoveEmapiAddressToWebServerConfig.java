/*
 * Moves the boundary service listen address and port from the settings table into the web server
 * config as an EMAPI listen address. Before the restructure, an address object is built from
 * defaults. If the old settings table still has the address columns, the address is overwritten
 * from them, and those columns are then dropped. After the restructure, the current
 * web_server_config JSON is read, the address is added under port and existence checks, and the
 * result is written back.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.hibernate.JsonUserType;
import com.albenex.pss.manager.model.ListenAddressConfig;
import com.albenex.pss.manager.model.WebServerConfig;
import com.albenex.pss.manager.model.vds.VdsCertificate;
import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.Sql;
import com.albenex.pss.manager.schema.Table;
import com.albenex.pss.util.StringUtil;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.EnumSet;

import org.apache.commons.lang3.mutable.MutableObject;

public class MoveEmapiAddressToWebServerConfig extends AbstractUpgrader {

    /**
     * Filled during the pre-upgrade step and read by the post-upgrade binder, so the pre-upgrade
     * step must run first.
     */
    private ListenAddressConfig emapiListenAddress;

    @Override
    public void doPreUpgradeOperations(Sql sql) throws SQLException {
        emapiListenAddress = ListenAddressConfig.create();

        // Defaults used when the old settings hold no boundary service listen address
        emapiListenAddress.host = "";
        emapiListenAddress.port = 9082;
        emapiListenAddress.useSsl = true;
        emapiListenAddress.certificate = VdsCertificate.EMPTY_CERTIFICATE;
        emapiListenAddress.functions = EnumSet.of(WebServerConfig.AddressFunction.EMAPI);

        // The query only runs when the old columns exist, so older schemas keep the defaults
        // above.
        if (oldSettingsHasBsListenAddress()) {
            sql.addQuery("select boundary_service_listen_address, boundary_service_listen_port from settings", rs -> {
                if (rs.next()) {
                    // An address that trims to empty becomes null. Only the first settings row is
                    // read.
                    emapiListenAddress.host = StringUtil.trimToNull(rs.getString(1));
                    emapiListenAddress.port = rs.getInt(2);
                }
            });
        }

        // The read of the old columns is queued before the superclass's pre-upgrade steps.
        super.doPreUpgradeOperations(sql);
    }

    @Override
    public String getRenamedColumnName(Table table, Column column) {
        if (column.namesMatch(table, "settings", "boundary_service_listen_address") || column.namesMatch(table, "settings", "boundary_service_listen_port")) {
            return null;
        }
        return super.getRenamedColumnName(table, column);
    }

    @Override
    public String[] getNamesOfRestructuredTables() {
        if (oldSettingsHasBsListenAddress()) {
            // settings is only rebuilt when there are columns to drop; otherwise the superclass's
            // list is used.
            return namesOfRestructuredTables("settings");
        }
        return super.getNamesOfRestructuredTables();
    }

    private boolean oldSettingsHasBsListenAddress() {
        // Checks the schema being upgraded from, not the target, and assumes it contains a
        // settings table.
        Column listenAddressColumn = oldSchema.getTables().get("settings").findColumn("boundary_service_listen_address");
        return listenAddressColumn != null;
    }

    @Override
    public void doPostUpgradeOperations(Sql sql) throws SQLException {
        // Read the current web server config, then write it back with the EMAPI listen address added

        MutableObject<String> configStr = new MutableObject<>();
        sql.addQuery("select web_server_config from settings", rs -> {
            if (rs.next()) {
                configStr.setValue(rs.getString(1));
            } else {
                // With no settings row, "{}" is parsed instead, so the binder still gets a config
                // object to work on.
                configStr.setValue("{}");
            }
        });

        sql.addBindingUpdate("update settings set web_server_config = ?", new Sql.OneShotBinder() {
            @Override
            public void bind(PreparedStatement st) throws SQLException {
                // configStr is filled by the query queued just above, so this depends on that
                // query having run before the bind.
                WebServerConfig config = JsonUserType.GSON.fromJson(configStr.get(), WebServerConfig.class);

                // Only add the EMAPI listen address if the config has none yet and its port is not already in use.

                if (emapiListenAddress != null && config.getEmapiListenAddressIfAny() == null) {
                    // With the default port 9082, an existing listen address on 9082 means nothing
                    // is added, and the existing address is kept as it is.
                    if (!config.listenAddresses.stream().anyMatch(la -> la.port == emapiListenAddress.port)) {
                        config.listenAddresses.add(emapiListenAddress);
                    }
                }

                String newConfig = JsonUserType.GSON.toJson(config);

                // The update has no WHERE clause, so every settings row gets this JSON.
                st.setString(1, newConfig);
            }
        });

        super.doPostUpgradeOperations(sql);
    }
}
