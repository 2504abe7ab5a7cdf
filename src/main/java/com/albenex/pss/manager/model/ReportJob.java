/*
 * Holds one persisted request to generate a report: its type, an optional date range and report
 * time, an optional device, operator or schedule it is scoped to, its status, and where its output
 * is stored in file space. A new job starts as QUEUED. reportStarting moves it to GENERATING, then
 * reportReady or reportFailed ends the run, and prepareForRetry puts it back in the queue.
 * Deletion is recorded only by a deletion time, which overrides the status in every is-predicate.
 * The unique signature serves as the storage path, the folder name and the suffix of every file
 * name. Generation progress is kept in memory alongside the persisted state.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity;
import com.albenex.pss.manager.model.filesystem.FileSpace;
import com.albenex.pss.manager.model.filesystem.Filesystem;
import com.albenex.pss.manager.model.reports.ReportHandler;
import com.albenex.pss.manager.model.reports.auditentries.AuditEntriesReportHandler;
import com.albenex.pss.manager.model.reports.battery.BatteryAuditReportHandler;
import com.albenex.pss.manager.model.reports.battery.FleetBatteryHealthReportHandler;
import com.albenex.pss.manager.model.reports.detailedusermonitor.ScotRailDetailedUserMonitoringReportHandler;
import com.albenex.pss.manager.model.reports.deviceavailability.DeviceAvailabilityHistoryReportHandler;
import com.albenex.pss.manager.model.reports.devicefieldtrip.DeviceFieldTripReportHandler;
import com.albenex.pss.manager.model.reports.devices.DevicesReportHandler;
import com.albenex.pss.manager.model.reports.estatemanagement.EquipmentReportHandler;
import com.albenex.pss.manager.model.reports.estateoverview.ScotRailEstateOverviewReportHandler;
import com.albenex.pss.manager.model.reports.evidencecomexport.EvidenceComExportReportHandler;
import com.albenex.pss.manager.model.reports.incidentmetadata.IncidentsMetadataReportHandler;
import com.albenex.pss.manager.model.reports.incidentsummary.IncidentsSummaryReportHandler;
import com.albenex.pss.manager.model.reports.management.ManagementReportHandler;
import com.albenex.pss.manager.model.reports.managementhighlevelsummary.ManagementHighLevelSummaryReportHandler;
import com.albenex.pss.manager.model.reports.operatoractivity.OperatorActivityReportHandler;
import com.albenex.pss.manager.model.reports.operatorrecordersummary.OperatorRecorderSummaryHandler;
import com.albenex.pss.manager.model.reports.overviewusermonitor.ScotRailOverviewUserMonitorReportHandler;
import com.albenex.pss.manager.model.reports.sites.SitesReportHandler;
import com.albenex.pss.manager.model.reports.userassignment.AssignmentReportHandler;
import com.albenex.pss.manager.model.reports.userexport.UserExportReportHandler;
import com.albenex.pss.manager.model.reports.userexportfull.UserExportFullReportHandler;
import com.albenex.pss.manager.model.reports.usersummary.UsersSummaryReportHandler;
import com.albenex.pss.manager.model.reports.videos.VideosReportHandler;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.util.DateUtil;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Index;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;
import jakarta.persistence.Transient;
import jakarta.persistence.UniqueConstraint;
import jakarta.validation.constraints.NotNull;

import java.io.File;
import java.sql.Types;
import java.text.DateFormat;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Locale;

import org.hibernate.annotations.JdbcTypeCode;

@Entity
@Table(uniqueConstraints = {@UniqueConstraint(columnNames = {"signature"})}, indexes = {
        @Index(name = "report_job_device_idx", columnList = "device_id"),
        @Index(name = "report_job_device_operator_idx", columnList = "device_operator_id"),
        @Index(name = "report_job_signature_idx", columnList = "signature")})
public class ReportJob extends SerializableHibernateEntity implements FileSpaceObject {
    private static final long serialVersionUID = -164042461333757455L;

    // Each format has a one-letter code. setAvailableFormats(ReportFormat...) joins the codes, so
    // HTML followed by CSV is stored as "hc".
    public static enum ReportFormat {
        HTML("h"), CSV("c");

        private String code;

        private ReportFormat(String code) {
            this.code = code;
        }
    }

    // Each constant carries a display name, a short name used in file names, feature flags, the
    // key for its visibility setting and the class of its handler.
    public static enum ReportType {
        DEVICES("Devices", "device", true, false, false, true, false, "devices",
                DevicesReportHandler.class),
        SITES("Sites", "site", true, false, true, false, false, "sites", SitesReportHandler.class),
        MANAGEMENT("Management", "management", true, false, false, false, false, "management",
                ManagementReportHandler.class),
        USER_SUMMARY("User Summary", "user", true, true, false, false, false, "userSummary",
                UsersSummaryReportHandler.class),
        INCIDENT_SUMMARY("Incident Summary", "inc-summary", true, true, false, false, true,
                "incidentSummary", IncidentsSummaryReportHandler.class),
        INCIDENT_METADATA("Incident", "inc-details", true, true, false, false, true,
                "incidentMetadata", IncidentsMetadataReportHandler.class),
        VIDEOS("Videos", "video", true, true, false, false, false, "videos",
                VideosReportHandler.class),
        USER_EXPORT("User Export", "user-export", false, true, false, false, false, "userExport",
                UserExportReportHandler.class),
        AUDIT_ENTRIES("Audit", "audit", true, true, false, false, false, "audit_entries",
                AuditEntriesReportHandler.class),
        OPERATOR_RECORDER_SUMMARY("Operator Recorder Summary", "operator-recorder-summary", true,
                true, false, false, true, "operatorRecorderSummary",
                OperatorRecorderSummaryHandler.class),
        ASSIGNMENT("Assignment (deprecated)", "assignment", true, true, false, true, false,
                "assignment", AssignmentReportHandler.class),
        EQUIPMENT("Equipment", "equipment", false, true, false, true, false, "equipment",
                EquipmentReportHandler.class),
        BATTERY_AUDIT("Battery Audit", "battery-audit", true, true, false, true, false,
                "batteryAudit", BatteryAuditReportHandler.class),
        DEVICE_AVAILABILITY("Device Availability", "device-availability", true, true, false, false,
                true, "deviceAvailability", DeviceAvailabilityHistoryReportHandler.class),
        SCOTRAIL_ESTATE_OVERVIEW("Estate Overview", "scotrail-estate-overview", true, true, false,
                false, false, "estateOverview", ScotRailEstateOverviewReportHandler.class),
        SCOTRAIL_DETAILED_USER_MONITOR("Detailed User Monitor",
                "scotrail-detailed-user-monitor", true, true, false, false, false,
                "detailedUserMonitor", ScotRailDetailedUserMonitoringReportHandler.class),
        SCOTRAIL_OVERVIEW_USER_MONITOR("Overview User Monitor",
                "scotrail-overview-user-monitor", true, true, false, false, false,
                "overviewUserMonitor", ScotRailOverviewUserMonitorReportHandler.class),
        DEVICE_FIELD_TRIP("Device Field Trip", "device-field-trip", true, true, false, true, false,
                "deviceFieldTrip", DeviceFieldTripReportHandler.class),
        OPERATOR_ACTIVITY("Operator Activity", "operator-activity", true, true, false, false,
                false, "operatorActivity", OperatorActivityReportHandler.class),
        USER_EXPORT_FULL("Full User Export", "user-export-full", false, true, false, false, false,
                "userExportFull", UserExportFullReportHandler.class),
        
        /**
         * Its handler class is null, so handler() yields null for this type. isImplemented()
         * reports it as unimplemented, and callers are expected to check that first.
         */
        XXX_MANAGEMENT_OVERVIEW("Management Overview", "management-overview", true, false, false,
                false, false, "managementOverview", null),
        MANAGEMENT_HIGH_LEVEL_SUMMARY("Management High-level Summary Report",
                "management-high-level-summary", true, true, false, false, false,
                "managementHighLevelSummary", ManagementHighLevelSummaryReportHandler.class),
        FLEET_BATTERY_HEALTH_INDICATOR("Fleet Battery Health Indicator Report",
                "fleet-battery-health-indicator", true, true, false, true, false,
                "fleetBatteryHealthIndicator", FleetBatteryHealthReportHandler.class),
        EVIDENCE_COM_EXPORT("Evidence.com Export Report", "evidence-com-export", true, true, false,
                false, false, "evidenceComExport", EvidenceComExportReportHandler.class);

        /**
         * The display name, returned by toString.
         */
        private final String s;
        public final String shortName;
        public final boolean hasDateRange;
        public final boolean isCsv; // does it have a CSV export?
        /**
         * Only SITES sets this flag.
         */
        public final boolean cvmOnly;
        public final boolean deviceOnly;
        public final String initSettingsName;
        public final boolean incidentOnly;
        /**
         * The handler class rather than an instance: handlers take injected arguments, so callers
         * look the instance up with ReportHandlerProvider.getHandler(handler()).
         */
        private final Class<? extends ReportHandler> handlerClass;

        /**
         * The flags are positional, and incidentOnly comes before initSettingsName here, unlike
         * the field order. For example, INCIDENT_SUMMARY passes true, true, false, false, true, so
         * it has a date range, has a CSV export and is incident-only.
         */
        private ReportType(String displayName, String shortName, boolean hasDateRange,
                boolean isCsv, boolean cvmOnly, boolean deviceOnly, boolean incidentOnly,
                String initSettingsName, Class<? extends ReportHandler> handlerClass) {
            s = displayName;
            this.shortName = shortName;
            this.hasDateRange = hasDateRange;
            this.isCsv = isCsv;
            this.cvmOnly = cvmOnly;
            this.deviceOnly = deviceOnly;
            this.incidentOnly = incidentOnly;
            this.initSettingsName = initSettingsName;
            this.handlerClass = handlerClass;
        }

        @Override
        public String toString() {
            return s;
        }

        /**
         * The handler class of this type. For XXX_MANAGEMENT_OVERVIEW the result is null.
         */
        public final Class<? extends ReportHandler> handler() {
            return handlerClass;
        }
        
        /**
         * INCIDENT_SUMMARY is also reported as unimplemented, even though it names a handler
         * class.
         */
        public boolean isImplemented() {
            switch(this) {
            case INCIDENT_SUMMARY:
            case XXX_MANAGEMENT_OVERVIEW:
                return false;
            default:
                return true;
            }
        }
        
        /**
         * Visibility is looked up in the given InitSettings under initSettingsName, so init must
         * not be null.
         */
        public boolean isVisible(InitSettings init) {
            return init.getReportVisibility(initSettingsName);
        }
    }

    public static enum ReportStatus {
        QUEUED, GENERATING, READY, CANCELLED, FAILED
    }

    // Both formatters produce the same eight-digit year-month-day text. DF_DATE formats Date
    // values such as the creation time or now, and DTF_DATE formats LocalDate range ends.
    private static final DateFormat DF_DATE = new DateUtil.ThreadsafeSimpleDateFormat("yyyyMMdd");
    private static final DateTimeFormatter DTF_DATE = DateTimeFormatter.ofPattern("yyyyMMdd");

    private String name;
    private Date creationTime, generationTime, deletionTime;
    private ReportType type;
    private LocalDate startDate, endDate;
    private Device device;
    private PssUserOrGroup deviceOperator;
    private String args;
    // New jobs start queued. The is-predicates also depend on deletionTime.
    private ReportStatus status = ReportStatus.QUEUED;
    // Holds the failure message set by reportFailed. It is cleared on start, on ready and on
    // retry.
    private String report;
    private String notes;
    private String signature;
    private FileSpace fileSpace;
    private Long size;
    private String config;
    // Concatenated ReportFormat codes, for example "hc".
    private String availableFormats;
    private ScheduledReport scheduledReport;
    private String autoCopyFilePath;
    private LocalTime reportTime;

    // not saved to DB
    private int generationPercent = 0;
    private String generationStatusMsg = null;

    public ReportJob(String name, ReportType type) {
        this(name, type, null, null, null, null, null);
    }
    
    // The creation time is stamped here. Any of the dates, config, copy path and report time may
    // be null.
    public ReportJob(String name, ReportType type, LocalDate startDate, LocalDate endDate, String config, String autoCopyFilePath, LocalTime reportTime) {
        this.name = name;
        this.type = type;
        this.creationTime = DateUtil.getNow();
        setStartDate(startDate);
        setEndDate(endDate);
        this.config = config;
        this.autoCopyFilePath = autoCopyFilePath;
        this.reportTime = reportTime;
    }

    // No-argument constructor for JPA to instantiate the entity when loading it.
    protected ReportJob() {
    }

    // The path within the file space is the signature itself, which matches the folder that
    // getFolder builds.
    @Override
    @Transient
    public String getPath() {
        return signature;
    }

    @Override
    public String toString() {
        // The deletion check comes first, so a deleted job shows "(deleted)" whatever its status.
        // A generating job shows its progress, for example "Report_7, Weekly (40%)", where %%
        // yields the literal percent sign.
        String str = String.format("Report_%s, %s", getId(), getName());
        if (isDeleted()) {
            str += " (deleted)";
        }
        else if (isQueued()) {
            str += " (queued)";
        }
        else if (isGenerating()) {
            str += String.format(" (%s%%)", getGenerationPercent());
        }
        return str;
    }

    // Copies state from another instance of the same job. Size, scheduled report, report time and
    // the generation status message keep their current values.
    public void updateFrom(ReportJob job) {
        name = job.getName();
        creationTime = job.getCreationTime();
        generationTime = job.getGenerationTime();
        deletionTime = job.getDeletionTime();
        type = job.getType();
        startDate = job.getStartDate();
        endDate = job.getEndDate();
        device = job.getDevice();
        deviceOperator = job.getDeviceOperator();
        args = job.getArgs();
        status = job.getStatus();
        report = job.getReport();
        notes = job.getNotes();
        signature = job.getSignature();
        fileSpace = job.getFileSpace();
        config = job.getConfig();
        availableFormats = job.getAvailableFormats();
        generationPercent = job.getGenerationPercent();
        autoCopyFilePath = job.getAutoCopyFilePath();
    }
    
    @JdbcTypeCode(Types.CLOB)
    public String getConfig() {
        return config;
    }

    protected void setConfig(String config) {
        this.config = config;
    }

    @JdbcTypeCode(Types.CLOB)
    public String getAvailableFormats() {
        return availableFormats;
    }

    public void setAvailableFormats(String availableFormats) {
        this.availableFormats = availableFormats;
    }

    @Transient
    public void setAvailableFormats(ReportFormat... formats) {
        String form = "";
        for (ReportFormat format : formats) {
            form += format.code;
        }
        setAvailableFormats(form);
    }

    // Lazily loaded. It stays null until setFileSpaceAllocation or setFileSpace assigns it.
    @Override
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "file_space_id", nullable = true)
    public FileSpace getFileSpace() {
        return fileSpace;
    }

    public void setFileSpace(FileSpace fileSpace) {
        this.fileSpace = fileSpace;
    }
    
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "scheduled_report_id", nullable = true)
    public ScheduledReport getScheduledReport() {
        return scheduledReport;
    }
    
    public void setScheduledReport(ScheduledReport scheduledReport) {
        this.scheduledReport = scheduledReport;
    }

    @JdbcTypeCode(Types.CLOB)
    @NotNull
    public String getName() {
        return name;
    }

    protected void setName(String name) {
        this.name = name;
    }

    @JdbcTypeCode(Types.CLOB)
    public String getNotes() {
        return notes;
    }

    protected void setNotes(String notes) {
        this.notes = notes;
    }

    @NotNull
    public ReportType getType() {
        return type;
    }

    protected void setType(ReportType type) {
        this.type = type;
    }

    public LocalDate getStartDate() {
        return startDate;
    }

    protected void setStartDate(LocalDate date) {
        startDate = date;
    }
    
    // Combines the start date with the report time through DateUtil's server-local conversion.
    @Transient
    public Date getSystemStartDateTime() {
        return DateUtil.fromServerLocalDateWithTime(getStartDate(), getReportTime());
    }

    public LocalDate getEndDate() {
        return endDate;
    }

    protected void setEndDate(LocalDate date) {
        endDate = date;
    }
    
    @Transient
    public Date getSystemEndDateTime() {
        // With no report time, the range ends at the last nanosecond of the end date in the JVM's
        // default zone. This branch needs a non-null end date, or it throws NullPointerException.
        if (getReportTime() == null)
            return Date.from(getEndDate().atTime(23, 59, 59, 999999999).atZone(ZoneOffset.systemDefault()).toInstant());
        return DateUtil.fromServerLocalEndDateWithTime(getEndDate(), getReportTime());
    }

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "device_id", nullable = true)
    public Device getDevice() {
        return device;
    }

    public void setDevice(Device device) {
        this.device = device;
    }

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "device_operator_id", nullable = true)
    public PssUserOrGroup getDeviceOperator() {
        return deviceOperator;
    }

    public void setDeviceOperator(PssUserOrGroup operator) {
        this.deviceOperator = operator;
    }

    @JdbcTypeCode(Types.CLOB)
    public String getArgs() {
        return args;
    }

    public void setArgs(String args) {
        this.args = args;
    }

    @NotNull
    public ReportStatus getStatus() {
        return status;
    }

    // Any status change also clears the generation status message. A new message must be set after
    // the status change, not before it.
    public void setStatus(ReportStatus status) {
        this.status = status;
        setGenerationStatusMsg(null);
    }

    @Temporal(TemporalType.TIMESTAMP)
    @NotNull
    public Date getCreationTime() {
        return creationTime;
    }

    public void setCreationTime(Date time) {
        this.creationTime = time;
    }

    @Temporal(TemporalType.TIMESTAMP)
    public Date getGenerationTime() {
        return generationTime;
    }

    public void setGenerationTime(Date time) {
        this.generationTime = time;
    }

    @Temporal(TemporalType.TIMESTAMP)
    public Date getDeletionTime() {
        return deletionTime;
    }

    public void setDeletionTime(Date time) {
        this.deletionTime = time;
    }

    @JdbcTypeCode(Types.CLOB)
    public String getReport() {
        return report;
    }

    public void setReport(String report) {
        this.report = report;
    }

    // Must be set before persisting. It is limited to 255 characters and is unique through the
    // table constraint.
    @NotNull
    @Column(length = 255)
    public String getSignature() {
        return signature;
    }

    protected void setSignature(String signature) {
        this.signature = signature;
    }

    public void setSize(Long size) {
        this.size = size;
    }

    @Override
    public Long getSize() {
        return size;
    }

    @JdbcTypeCode(Types.CLOB)
    @Column(nullable = true)
    public String getAutoCopyFilePath() {
        return autoCopyFilePath;
    }

    public void setAutoCopyFilePath(String autoCopyFilePath) {
        this.autoCopyFilePath = autoCopyFilePath;
    }

    @Column(nullable = true)
    public LocalTime getReportTime() {
        return reportTime;
    }

    public void setReportTime(LocalTime reportTime) {
        this.reportTime = reportTime;
    }
    
    @Transient
    public Long getScheduledReportId() {
        // Null when the job is not scheduled. ReportJobFilter compares against this value.
        return scheduledReport != null ? scheduledReport.getId() : null; 
    }

    @Transient
    public String getGenerationStatusMsg() {
        return generationStatusMsg;
    }

    @Transient
    public void setGenerationStatusMsg(String note) {
        this.generationStatusMsg = note;
    }

    @Transient
    public void assignSignature(String signature) {
        // The signature may be assigned only once. The assert enforces this only when assertions
        // are enabled; otherwise a second call overwrites it.
        assert this.signature == null;
        this.signature = signature;
    }

    @Transient
    public void reportStarting() {
        // Resets progress to 0, stamps the generation time and clears any earlier failure message
        // before the run begins.
        setStatus(ReportStatus.GENERATING);
        setGenerationPercent(0);
        setGenerationTime(DateUtil.getNow());
        setReport(null);
    }

    @Transient
    public void reportReady() {
        // Keeps the generation time stamped by reportStarting and clears the report text.
        setStatus(ReportStatus.READY);
        setGenerationPercent(100);
        setReport(null);
    }

    @Transient
    public void reportFailed(String message) {
        // Keeps the message in the report field and clears the generation time, so a failed job
        // has no generation time.
        setStatus(ReportStatus.FAILED);
        setGenerationPercent(0);
        setGenerationTime(null);
        setReport(message);
    }

    @Transient
    public void updateGenerationStatus(String statusMsg, Integer percentComplete) {
        // The message is always replaced, even by null. A null percent leaves the previous
        // percentage unchanged.
        setGenerationStatusMsg(statusMsg);
        if (percentComplete != null) {
            setGenerationPercent(percentComplete);
        }
    }

    @Transient
    public int getGenerationPercent() {
        return generationPercent;
    }

    public void setGenerationPercent(int percent) {
        this.generationPercent = percent;
    }

    @Transient
    public boolean isDeleted() {
        // Deletion depends only on the deletion time, so every is-predicate below returns false
        // once it is set, whatever the status.
        return deletionTime != null;
    }

    @Transient
    public boolean isGenerating() {
        return !isDeleted() && status == ReportStatus.GENERATING;
    }

    @Transient
    public boolean isQueued() {
        return !isDeleted() && status == ReportStatus.QUEUED;
    }

    @Transient
    public boolean isFailed() {
        return !isDeleted() && status == ReportStatus.FAILED;
    }

    @Transient
    public boolean isReadyToView() {
        return !isDeleted() && status == ReportStatus.READY;
    }

    @Transient
    public boolean isFinished() {
        // A job counts as finished when it is ready, failed or cancelled.
        // isFileSpaceObjectComplete relies on this.
        return !isDeleted()
                && (status == ReportStatus.READY || status == ReportStatus.FAILED || status == ReportStatus.CANCELLED);
    }

    @Transient
    public boolean isScheduled() {
        return scheduledReport != null;
    }

    public void prepareForRetry() {
        // The fields are cleared directly, and setStatus then clears the status message. The
        // generation time and deletion time are left as they are.
        report = null;
        generationPercent = 0;
        setStatus(ReportStatus.QUEUED);
    }

    @Transient
    public String getCachedName() {
        // The cached HTML file is named after the signature, for example "ab12.html" for signature
        // "ab12".
        return getSignature() + ".html";
    }

    @Transient
    public String getFileBaseName() {
        String s;
        // USER_EXPORT names carry no dates, for example "report-user-export-ab12".
        if (type == ReportType.USER_EXPORT) {
            s = String.format("report-%s-%s", getType().shortName, this.getSignature().toLowerCase());
        }
        else if (type == ReportType.AUDIT_ENTRIES && !isScheduled()) {
            // An unscheduled audit report is named with today's date, so the same job gets a
            // different name on another day. A scheduled audit report falls through to the
            // date-range pattern.
            s = String.format("report-%s-%s-%s", type.shortName, DF_DATE.format(DateUtil.getNow()), signature.toLowerCase(Locale.ROOT));
        }
        else if (type == ReportType.EQUIPMENT) {
            // Equipment reports use the creation date instead of a range.
            s = String.format("report-%s-%s-%s", getType().shortName, DF_DATE.format(this.getCreationTime()), this.getSignature().toLowerCase());
        }
        else {
            // Missing range ends become "any". For example, a DEVICES job with signature "AB12"
            // and no dates gives "report-device-any-any-ab12". Every branch needs a non-null
            // signature.
            s = String.format("report-%s-%s-%s-%s", getType().shortName,
                    getStartDate() == null ? "any" : getStartDate().format(DTF_DATE),
                    getEndDate() == null ? "any" : getEndDate().format(DTF_DATE),
                    getSignature().toLowerCase());
        }
        return s;
    }

    @Transient
    private File getFolder(FileSpace fileSpace) {
        // The job's files sit in a folder named by its signature directly under the file space
        // path, consistent with getPath and isStoredAsDirectory.
        return new File(fileSpace.getPath(), getSignature());
    }

    @Override
    @Transient
    public Filesystem.FileSpaceCategory getFileSpaceCategory() {
        return Filesystem.FileSpaceCategory.REPORTS;
    }

    @Override
    @Transient
    public void setFileSpaceAllocation(FileSpace fileSpace, Long size) {
        // Sets the file space and the size together when storage is allocated.
        this.fileSpace = fileSpace;
        this.size = size;
    }

    @Override
    @Transient
    public boolean isStoredAsDirectory() {
        return true;
    }

    @Override
    @Transient
    public FileSpaceObjectType getFileSpaceObjectType() {
        return FileSpaceObjectType.REPORT_JOB;
    }

    @Override
    @Transient
    public boolean isFileSpaceObjectComplete() {
        // A job becomes complete once it is finished. A deleted job is never complete.
        return isFinished();
    }
}
