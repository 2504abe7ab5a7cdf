/*
 * Holds one imported CSV row, with each field filled by opencsv from the column named in its
 * annotation, so column order in the file does not matter. The no-record-zone value is kept as raw
 * text, and isNoRecordZone reads it as a flag.
 */
package com.albenex.pss.manager.logic.beacon.csvimport;

import com.opencsv.bean.CsvBindByName;

public class BeaconCsvRow {

    @CsvBindByName(column = "Group_name")
    private String groupName;

    @CsvBindByName(column = "Mac_address")
    private String macAddress;

    /**
     * Boxed, so a missing value can stay null, which the validator reports as required.
     */
    @CsvBindByName(column = "No_record_zone_min_rssi")
    private Integer nrzMinRssi;

    @CsvBindByName(column = "Beacon_name")
    private String name;

    @CsvBindByName(column = "No_record_zone")
    private String noRecordZone;

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public Integer getNrzMinRssi() {
        return nrzMinRssi;
    }

    public void setNrzMinRssi(Integer nrzMinRssi) {
        this.nrzMinRssi = nrzMinRssi;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNoRecordZone() {
        return noRecordZone;
    }

    public void setNoRecordZone(String noRecordZone) {
        this.noRecordZone = noRecordZone;
    }

    /**
     * True only for the text TRUE in any case, with surrounding spaces ignored: " true " gives
     * true, while "yes" or null give false.
     */
    public boolean isNoRecordZone() {
        return noRecordZone != null && "TRUE".equalsIgnoreCase(noRecordZone.trim());
    }

    @Override
    public String toString() {
        // Leaves out the RSSI and no-record-zone values.
        return "BeaconCsvRow{" +
                "groupName='" + groupName + '\'' +
                ", macAddress='" + macAddress + '\'' +
                ", name='" + name + '\'' +
                '}';
    }
}
