/*
 * One device's row in a fleet battery health report; hasEvents needs a positive count, and toArray
 * renders the six fields, count last, as strings.
 */
package com.albenex.pss.manager.model.reports.battery;

public record FleetBatteryHealthReportRow(String serialNumber, String displayId, String id,
    String locationName, String subLocationName, int count) {
  boolean hasEvents() {
    return count > 0;
  }

  String[] toArray() {
    return new String[] { serialNumber, displayId, id, locationName, subLocationName,
        Integer.toString(count) };
  }
}
