/*
 * Rebuilds vehicle_network_profile without the twelve column names listed for its two IP cameras,
 * passing all other columns to the superclass's mapping.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.Table;

import java.util.Arrays;
import java.util.List;

public class RemoveVehicleNetworkProfileIpCameraColumns extends AbstractUpgrader {


    /**
     * Six columns for each of camera 1 and camera 2. Each name is only matched against
     * vehicle_network_profile.
     */
    private final List<String> columnsToBeDeleted = Arrays.asList(
            "ip_camera1_enabled",
            "ip_camera1_ip_address",
            "ip_camera1_password",
            "ip_camera1_stream_port",
            "ip_camera1_stream_uri",
            "ip_camera1_username",
            "ip_camera2_enabled",
            "ip_camera2_ip_address",
            "ip_camera2_password",
            "ip_camera2_stream_port",
            "ip_camera2_stream_uri",
            "ip_camera2_username"
    );

    @Override
    public String[] getNamesOfRestructuredTables() {
        return namesOfRestructuredTables("vehicle_network_profile");
    }

    @Override
    public String getRenamedColumnName(Table table, Column column) {
        // Each listed name is checked against this table and column. A match returns null, which
        // leaves the column out of the rebuilt table.
        if (columnsToBeDeleted.stream().anyMatch((columnName) -> column.namesMatch(table, "vehicle_network_profile", columnName))){
            return null;
        }

        return super.getRenamedColumnName(table, column);
    }
}
