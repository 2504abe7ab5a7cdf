/*
 * Turns one rejected CSV beacon-import row into a response object. The row number and error list
 * come straight from the import result's InvalidRow, and the five column values are read from that
 * row's raw parsed record.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.logic.beacon.BeaconLogic;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

public class InvalidBeaconRowAdto {

    @Schema(description = "1-based CSV row number (header = row 1, first data row = 2)")
    public int rowNumber;

    @Schema(description = "Group_name column value from the CSV row (may be null or empty if missing)")
    public String groupName;

    @Schema(description = "Mac_address column value from the CSV row (may be null or empty if missing)")
    public String macAddress;

    @Schema(description = "No_record_zone_min_rssi column value from the CSV row (null if missing or unparseable)")
    public Integer nrzMinRssi;

    @Schema(description = "Beacon_name column value from the CSV row")
    public String name;

    @Schema(description = "No_record_zone column value from the CSV row")
    public String noRecordZone;

    @Schema(description = "All validation errors found for this row")
    public List<String> errors;

    /**
     * Both row and row.rawRow() must be non-null, because every column value is read through
     * rawRow(). The errors field holds the very list object returned by errors(), so later changes
     * to that list show through the DTO.
     */
    public static InvalidBeaconRowAdto from(BeaconLogic.ImportResult.InvalidRow row) {
        InvalidBeaconRowAdto dto = new InvalidBeaconRowAdto();
        dto.rowNumber = row.rowNumber();
        dto.groupName = row.rawRow().getGroupName();
        dto.macAddress = row.rawRow().getMacAddress();
        dto.nrzMinRssi = row.rawRow().getNrzMinRssi();
        dto.name = row.rawRow().getName();
        dto.noRecordZone = row.rawRow().getNoRecordZone();
        dto.errors = row.errors();
        return dto;
    }
}
