/*
 * Turns beacon groups into CSV text: a header row, then one row per beacon, with each group's
 * beacons read from its stored JSON by BeaconJsonParser. Group and beacon names must pass the same
 * character rule the import uses. The first failing name throws BeaconGroupException out of
 * export, so a caller gets either the whole document or nothing.
 */
package com.albenex.pss.manager.logic.beacon.csvexport;

import com.albenex.pss.manager.logic.beacon.Beacon;
import com.albenex.pss.manager.logic.beacon.BeaconGroupException;
import com.albenex.pss.manager.logic.beacon.BeaconJsonParser;
import com.albenex.pss.manager.logic.beacon.csvimport.BeaconCsvRowValidator;
import com.albenex.pss.manager.model.beacon.BeaconGroup;
import com.opencsv.CSVWriter;

import java.io.IOException;
import java.io.StringWriter;
import java.util.List;

public class BeaconCsvExporter {

    /**
     * Column titles that the import binds to by name; the rows below are written in this same
     * order.
     */
    static final String[] HEADERS = {
        "Group_name",
        "Mac_address",
        "Beacon_name",
        "No_record_zone_min_rssi",
        "No_record_zone"
    };

    private BeaconCsvExporter() {}

    public static String export(List<BeaconGroup> groups) {
        StringWriter stringWriter = new StringWriter();
        // Comma separator, double quote as both quote and escape character, and CRLF row endings.
        try (CSVWriter writer = new CSVWriter(stringWriter, ',', '"', '"', "\r\n")) {
            writer.writeNext(HEADERS, false);

            for (BeaconGroup group : groups) {
                // Checked once per group, even when the group has no beacons and so adds no rows.
                validateExportString("Group name", group.getName());
                List<Beacon> beacons = BeaconJsonParser.parse(group.getBeaconsJson());
                for (Beacon beacon : beacons) {
                    validateExportString("Beacon name", beacon.name);
                    // A null minimum RSSI becomes an empty cell, and a null or false flag becomes
                    // FALSE; false as the last argument quotes a field only when its content needs
                    // it.
                    writer.writeNext(new String[] {
                        group.getName(),
                        beacon.address,
                        beacon.name,
                        beacon.minRssiDbm != null ? String.valueOf(beacon.minRssiDbm) : "",
                        beacon.nrz != null && beacon.nrz ? "TRUE" : "FALSE"
                    }, false);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Unexpected IOException while writing beacon CSV", e);
        }
        return stringWriter.toString();
    }

    private static void validateExportString(String fieldName, String value) {
        if (value == null || value.trim().isEmpty()) {
            throw new BeaconGroupException(fieldName + " is required and cannot be exported");
        }
        if (!BeaconCsvRowValidator.hasNoSpecialCharacters(value.trim())) {
            throw new BeaconGroupException(fieldName + " contains special characters and cannot be exported");
        }
    }
}
