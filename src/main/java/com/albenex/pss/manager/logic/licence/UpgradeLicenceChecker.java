package com.albenex.pss.manager.logic.licence;

import com.albenex.pss.manager.hibernate.SchemaUpgradeFailed;
import com.albenex.pss.manager.schema.Schema;
import com.albenex.pss.util.Log;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Decides before a schema or database server upgrade whether the stored licences allow upgrading to
 * this version. A database without licences has nothing that could limit the upgrade. Stored
 * licences must verify to show the software assurance they give; no licence verifies in this build
 * (see LicenceEvaluatorImpl), so a database with licences is not upgraded.
 */
public class UpgradeLicenceChecker {

    private static final Log LOG = Log.makeLog();

    public boolean checkIfUpgradeAllowed(Connection connection, Schema schema) throws SchemaUpgradeFailed {
        return checkIfUpgradeAllowed(connection, schema.getName());
    }

    public boolean checkIfUpgradeAllowed(Connection connection, String schemaName) throws SchemaUpgradeFailed {
        int licences;
        try {
            if (!hasLicenceTable(connection, schemaName)) {
                return true;
            }
            String table = (schemaName == null || schemaName.isEmpty() ? "" : quote(schemaName) + ".") + "pss_licence_record";
            try (PreparedStatement ps = connection.prepareStatement("select count(*) from " + table + " where deletion_date is null");
                 ResultSet rs = ps.executeQuery()) {
                licences = rs.next() ? rs.getInt(1) : 0;
            }
        } catch (SQLException e) {
            throw new SchemaUpgradeFailed("Failed to read licences", e);
        }
        if (licences == 0) {
            return true;
        }
        LOG.warn("Upgrade refused: %s stored licences cannot be verified", licences);
        return false;
    }

    private static boolean hasLicenceTable(Connection connection, String schemaName) throws SQLException {
        try (ResultSet rs = connection.getMetaData().getTables(null, schemaName, null, null)) {
            while (rs.next()) {
                if ("pss_licence_record".equalsIgnoreCase(rs.getString("TABLE_NAME"))) {
                    return true;
                }
            }
            return false;
        }
    }

    private static String quote(String identifier) {
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }
}
