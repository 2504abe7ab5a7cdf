/*
 * Catalogues the report kinds the manager offers, with each enum constant carrying a display
 * label, a short identifier and a set of capability flags. Each constant is built through a
 * private Builder chain, and the constructor copies the Builder's fields into final fields, so the
 * flags are fixed once the enum loads. Callers read the public fields directly and use the
 * accessor methods for the private flags. They decide whether a report is visible by looking up
 * initSettingsName in an InitSettings instance.
 */
package com.albenex.pss.manager.model.reports;

import com.albenex.pss.manager.model.InitSettings;

public enum ReportType {
    /**
     * Builder calls may come in any order, since each one sets its own flag; flags that are never
     * called stay false and isImplemented stays true. Here DEVICES gets a date range and
     * deviceOnly, but it lacks isCsv, so it stays non-CSV.
     */
    DEVICES(new Builder("Devices", "device").hasDateRange().deviceOnly().initSettingsName("devices")),
    SITES(new Builder("Sites", "site").hasDateRange().cvmOnly().initSettingsName("sites")),
    MANAGEMENT(new Builder("Management", "management").hasDateRange().initSettingsName("management")),
    USER_SUMMARY(new Builder("User Summary", "user").hasDateRange().isCsv().initSettingsName("userSummary")),
    /**
     * isNotImplemented clears the default-true isImplemented flag; only this constant and
     * XXX_MANAGEMENT_OVERVIEW call it.
     */
    INCIDENT_SUMMARY(new Builder("Incident Summary", "inc-summary").isNotImplemented().hasDateRange().isCsv().incidentOnly().initSettingsName("incidentSummary")),
    INCIDENT_METADATA(new Builder("Incident", "inc-details").hasDateRange().isCsv().incidentOnly().initSettingsName("incidentMetadata")),
    VIDEOS(new Builder("Videos", "video").hasDateRange().isCsv().initSettingsName("videos")),
    USER_EXPORT(new Builder("User Export", "user-export").isCsv().initSettingsName("userExport")),
    /**
     * isVisible passes this key verbatim to InitSettings.getReportVisibility, so renaming it
     * changes which setting controls the report.
     */
    AUDIT_ENTRIES(new Builder("Audit", "audit").hasDateRange().isCsv().initSettingsName("audit_entries")),
    OPERATOR_RECORDER_SUMMARY(new Builder("Operator Recorder Summary", "operator-recorder-summary").hasDateRange().isCsv().incidentOnly().initSettingsName("operatorRecorderSummary")),
    ASSIGNMENT(new Builder("Assignment (deprecated)", "assignment").hasDateRange().isCsv().deviceOnly().initSettingsName("assignment")),
    /**
     * EQUIPMENT has no date range, and it is the only constant with supportsFrequencyInMinutes. It
     * is one of three with hourly frequency; the other two are DEVICE_AVAILABILITY and
     * DEVICE_FIELD_TRIP below, which also have a precalculated data range and an hourly period.
     */
    EQUIPMENT(new Builder("Equipment", "equipment").isCsv().deviceOnly().supportsHourlyFrequency().supportsFrequencyInMinutes().initSettingsName("equipment")),
    BATTERY_AUDIT(new Builder("Battery Audit", "battery-audit").hasDateRange().isCsv().deviceOnly().initSettingsName("batteryAudit")),
    DEVICE_AVAILABILITY(new Builder("Device Availability", "device-availability").hasDateRange().isCsv().incidentOnly().hasPrecalculatedDataRange().supportsHourlyPeriod().supportsHourlyFrequency().initSettingsName("deviceAvailability")),
    SCOTRAIL_ESTATE_OVERVIEW(new Builder("Estate Overview", "scotrail-estate-overview").hasDateRange().isCsv().initSettingsName("estateOverview")),
    SCOTRAIL_DETAILED_USER_MONITOR(new Builder("Detailed User Monitor", "scotrail-detailed-user-monitor").hasDateRange().isCsv().initSettingsName("detailedUserMonitor")),
    SCOTRAIL_OVERVIEW_USER_MONITOR(new Builder("Overview User Monitor", "scotrail-overview-user-monitor").hasDateRange().isCsv().initSettingsName("overviewUserMonitor")),
    DEVICE_FIELD_TRIP(new Builder("Device Field Trip", "device-field-trip").hasDateRange().isCsv().deviceOnly().hasPrecalculatedDataRange().supportsHourlyPeriod().supportsHourlyFrequency().initSettingsName("deviceFieldTrip")),
    OPERATOR_ACTIVITY(new Builder("Operator Activity", "operator-activity").hasDateRange().isCsv().initSettingsName("operatorActivity")),
    USER_EXPORT_FULL(new Builder("Full User Export", "user-export-full").isCsv().initSettingsName("userExportFull")),

    XXX_MANAGEMENT_OVERVIEW(new Builder("Management Overview", "management-overview").isNotImplemented().hasDateRange().initSettingsName("managementOverview")),
    MANAGEMENT_HIGH_LEVEL_SUMMARY(new Builder("Management High-level Summary Report", "management-high-level-summary").hasDateRange().isCsv().initSettingsName("managementHighLevelSummary")),
    FLEET_BATTERY_HEALTH_INDICATOR(new Builder("Fleet Battery Health Indicator Report", "fleet-battery-health-indicator").hasDateRange().isCsv().deviceOnly().initSettingsName("fleetBatteryHealthIndicator")),
    EVIDENCE_COM_EXPORT(new Builder("Evidence.com Export Report", "evidence-com-export").hasDateRange().isCsv().initSettingsName("evidenceComExport")),
    INCIDENT_RETENTION(new Builder("Incident Retention", "incident-retention-report").hasDateRange().incidentOnly().initSettingsName("incidentRetention")),
    ;

    /**
     * Display label; it is private and exposed only through toString.
     */
    private final String name;

    /**
     * Short hyphenated identifier such as "battery-audit". The public flags below are read as
     * fields, while the private ones further down are read through accessor methods.
     */
    public final String shortName;
    public final boolean hasDateRange;
    public final boolean isCsv;
    public final boolean cvmOnly;
    public final boolean deviceOnly;
    public final String initSettingsName;
    public final boolean incidentOnly;
    private final boolean hasPrecalculatedDataRange;
    private final boolean supportsHourlyPeriod;
    private final boolean supportsHourlyFrequency;
    private final boolean supportsFrequencyInMinutes;
    private final boolean isImplemented;

    /**
     * Copies each Builder field one to one; the Builder is used only while the constant is being
     * created and is not stored.
     */
    ReportType(Builder builder) {
        this.name = builder.name;
        this.shortName = builder.shortName;
        this.hasDateRange = builder.hasDateRange;
        this.isCsv = builder.isCsv;
        this.cvmOnly = builder.cvmOnly;
        this.deviceOnly = builder.deviceOnly;
        this.incidentOnly = builder.incidentOnly;
        this.hasPrecalculatedDataRange = builder.hasPrecalculatedDataRange;
        this.supportsHourlyPeriod = builder.supportsHourlyPeriod;
        this.supportsHourlyFrequency = builder.supportsHourlyFrequency;
        this.supportsFrequencyInMinutes = builder.supportsFrequencyInMinutes;
        this.isImplemented = builder.isImplemented;
        this.initSettingsName = builder.initSettingsName;
    }

    /**
     * String conversion shows the label, e.g. "Battery Audit", while name() and valueOf still work
     * with the identifier BATTERY_AUDIT.
     */
    @Override
    public String toString() {
        return name;
    }

    public boolean isImplemented() {
        return isImplemented;
    }

    /**
     * Visibility is not stored here but looked up on each call under initSettingsName, so it can
     * differ between InitSettings instances. Every constant sets that name, so the key passed is
     * never null.
     */
    public boolean isVisible(InitSettings init) {
        return init.getReportVisibility(initSettingsName);
    }

    public boolean hasPrecalculatedDataRange() {
        return hasPrecalculatedDataRange;
    }

    public boolean supportsHourlyFrequency() {
        return supportsHourlyFrequency;
    }

    public boolean supportsFrequencyInMinutes() {
        return supportsFrequencyInMinutes;
    }

    public boolean supportsHourlyPeriod() {
        return supportsHourlyPeriod;
    }

    /**
     * Mutable staging object for one constant. The constructor takes the two required labels, and
     * each fluent method sets one field and returns the same instance for chaining.
     */
    private static class Builder {
        private final String name;
        private final String shortName;
        private boolean hasDateRange;
        private boolean isCsv;
        private boolean cvmOnly;
        private boolean deviceOnly;
        private boolean incidentOnly;
        private boolean hasPrecalculatedDataRange;
        private boolean supportsHourlyPeriod;
        private boolean supportsHourlyFrequency;
        private boolean supportsFrequencyInMinutes;
        /**
         * Defaults to true, so only reports that call isNotImplemented are marked as not
         * implemented.
         */
        private boolean isImplemented = true;
        /**
         * Left null unless initSettingsName(...) is called; every constant above calls it.
         */
        private String initSettingsName;

        public Builder(String name, String shortName) {
            this.name = name;
            this.shortName = shortName;
        }

        public Builder hasDateRange() {
            this.hasDateRange = true;
            return this;
        }

        public Builder isCsv() {
            this.isCsv = true;
            return this;
        }

        public Builder cvmOnly() {
            this.cvmOnly = true;
            return this;
        }

        public Builder deviceOnly() {
            this.deviceOnly = true;
            return this;
        }

        public Builder incidentOnly() {
            this.incidentOnly = true;
            return this;
        }

        public Builder hasPrecalculatedDataRange() {
            this.hasPrecalculatedDataRange = true;
            return this;
        }

        public Builder supportsHourlyPeriod() {
            this.supportsHourlyPeriod = true;
            return this;
        }

        public Builder supportsHourlyFrequency() {
            this.supportsHourlyFrequency = true;
            return this;
        }

        public Builder supportsFrequencyInMinutes() {
            this.supportsFrequencyInMinutes = true;
            return this;
        }

        public Builder initSettingsName(String initSettingsName) {
            this.initSettingsName = initSettingsName;
            return this;
        }

        public Builder isNotImplemented() {
            this.isImplemented = false;
            return this;
        }
    }
}
