/*
 * A saved record of one report request that also tracks its own run. It holds the inputs: type,
 * date span, optional data range, device, operator and config. It also holds the run's status and
 * timings, and where the output sits in file space. The constructors stamp the creation time and
 * store the inputs. A generator then drives the lifecycle through reportStarting,
 * updateGenerationStatus and one of reportReady, reportFailed or reportCancelled, with
 * reportCancelling and prepareForRetry as side paths. Deletion is kept apart in deletionTime and
 * overrides every status check, while the signature names the output folder, the cached file and
 * the download name.
 */
package com.albenex.pss.manager.model.reports;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity;
import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.logic.report.ReportNameGenerator;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.FileSpaceObject;
import com.albenex.pss.manager.model.FileSpaceObjectType;
import com.albenex.pss.manager.model.ScheduledReport;
import com.albenex.pss.manager.model.filesystem.FileSpace;
import com.albenex.pss.manager.model.filesystem.Filesystem;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Range;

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
import java.text.DateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Locale;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * Mapping annotations sit on the getters, so the persistence provider reads and writes through
 * these accessors, private setters included. The unique constraint means no two saved jobs may
 * share a signature, and so none may share an output folder.
 */
@Entity
@Table(uniqueConstraints = @UniqueConstraint(columnNames = { "signature" }),
        indexes = {@Index(name = "report_job_device_idx", columnList = "device_id"),
                   @Index(name = "report_job_device_operator_idx", columnList = "device_operator_id"),
                   @Index(name = "report_job_signature_idx", columnList = "signature")})
public class ReportJob extends SerializableHibernateEntity implements FileSpaceObject {

    private static final long serialVersionUID = -164042461333757455L;

    // Each format has a one-letter code, and setAvailableFormats(ReportFormat...) joins these
    // codes into the stored availableFormats string.
    public enum ReportFormat {

        HTML("h"),
        CSV("c");

        private final String code;

        ReportFormat(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    // QUEUED, GENERATING and CANCELLING count as in progress, while READY, CANCELLED and FAILED
    // are terminal.
    public enum ReportStatus {
        QUEUED,
        GENERATING,
        READY,
        CANCELLED,
        FAILED,
        CANCELLING;

        /**
         * The test is an exclusion list, so any constant added to the enum counts as in progress
         * unless it is also named here.
         */
        public final boolean inProgress() {
            return this != READY && this != CANCELLED && this != FAILED;
        }
    }

    // Date format used in report file names.
    private static final DateFormat DF_DATE = new DateUtil.ThreadsafeSimpleDateFormat("yyyyMMdd");
    // java.time version of the same.
    private static final DateTimeFormatter DTF_DATE = DateTimeFormatter.ofPattern("yyyyMMdd");

    // If input properties change, update the updateFrom method.

    private String name;
    // Stamped by the full constructor with DateUtil.getNow(), so it holds the moment the object
    // was built.
    private Date creationTime;
    private Date generationStartTime;
    private Date generationEndTime;
    private Date deletionTime;  // set if the report has been deleted

    private ReportType type;
    // Calendar days without a zone, which getSystemStartDateTime and getSystemEndDateTime combine
    // with reportTime into instants.
    private LocalDate startDate;
    private LocalDate endDate;

    // Optional data range.
    private Instant dataRangeStart;
    // Both bounds are set together from one Range in the constructor, or both stay null.
    private Instant dataRangeEnd;

    // Optional.
    private Device device;

    // Optional.
    private PssUserOrGroup deviceOperator;

    private String args;

    // Volatile so getStatus, which takes no lock, sees changes made under the synchronized
    // setStatus and reportCancelling from another thread. New jobs start as QUEUED.
    private volatile ReportStatus status = ReportStatus.QUEUED;
    private String report; // e.g. the failure message

    private String notes;

    // Set once through assignSignature, and used as the cached HTML file name, the folder under
    // the file space and part of the download name.
    private String signature;
    private FileSpace fileSpace;
    // Set together with fileSpace by setFileSpaceAllocation, or on its own by setSize.
    private Long size;

    private String config;
    // Concatenated ReportFormat codes, for example "hc" for HTML and CSV.
    private String availableFormats;

    private ScheduledReport scheduledReport;
    private String autoCopyFilePath; // optional destination the report is copied to

    // Optional time of day, and when it is null the system end time falls back to the last instant
    // of endDate.
    private LocalTime reportTime;
    // If additional properties are added, update the updateFrom method.

    private int generationPercent = 0;
    /**
     * Free-form progress message alongside generationPercent; not persisted.
     */
    private String generationStatusMsg = null;

    public ReportJob() {
    }

    public ReportJob(final String name, final ReportType type, final LocalDate startDate, final LocalDate endDate,
            final String config, final String autoCopyFilePath, final LocalTime reportTime) {
        this(name, type, startDate, endDate, config, autoCopyFilePath, reportTime, null);
    }

    // The status starts as QUEUED from the field default, and the config cannot be changed
    // afterwards except by the persistence provider, because its setter is private.
    public ReportJob(final String name, final ReportType type, final LocalDate startDate, final LocalDate endDate,
            final String config, final String autoCopyFilePath, final LocalTime reportTime,
            final Range<Instant> dataRange) {
        super();
        this.name = name;
        this.type = type;
        this.creationTime = DateUtil.getNow();
        this.startDate = startDate;
        this.endDate = endDate;
        this.config = config;
        this.autoCopyFilePath = autoCopyFilePath;
        this.reportTime = reportTime;

        // A null range leaves both data range bounds null.
        if (dataRange != null) {
            dataRangeStart = dataRange.getStart();
            dataRangeEnd = dataRange.getStop();
        }
    }

    public ReportJob(final String name, final ReportType type) {
        this(name, type, null, null, null, null, null);
    }

    /*
     * Copies the job's properties, except scheduledReport, size and reportTime.
     */
    public void updateFrom(final ReportJob jobToCopy) {
        // Fields are assigned directly, so the status is copied without going through setStatus
        // and generationStatusMsg keeps its current value instead of being cleared. The signature
        // is copied as well, without the once-only check in assignSignature.
        name = jobToCopy.getName();
        creationTime = jobToCopy.getCreationTime();
        generationStartTime = jobToCopy.getGenerationStartTime();
        generationEndTime = jobToCopy.getGenerationEndTime();
        deletionTime = jobToCopy.getDeletionTime();
        type = jobToCopy.getType();
        startDate = jobToCopy.getStartDate();
        endDate = jobToCopy.getEndDate();
        dataRangeStart = jobToCopy.getDataRangeStart();
        dataRangeEnd = jobToCopy.getDataRangeEnd();
        device = jobToCopy.getDevice();
        deviceOperator = jobToCopy.getDeviceOperator();
        args = jobToCopy.getArgs();
        status = jobToCopy.getStatus();
        report = jobToCopy.getReport();
        notes = jobToCopy.getNotes();
        signature = jobToCopy.getSignature();
        fileSpace = jobToCopy.getFileSpace();
        config = jobToCopy.getConfig();
        availableFormats = jobToCopy.getAvailableFormats();
        generationPercent = jobToCopy.getGenerationPercent();
        autoCopyFilePath = jobToCopy.getAutoCopyFilePath();
    }

    // Stored as a CLOB, and the private setter leaves the config fixed after construction except
    // when the persistence provider loads it.
    @JdbcTypeCode(SqlTypes.CLOB)
    public String getConfig() {
        return config;
    }

    // Prevent access.
    @SuppressWarnings({"UnusedDeclaration", "unused"})
    private void setConfig(final String config) {
        this.config = config;
    }

    @JdbcTypeCode(SqlTypes.CLOB)
    public String getAvailableFormats() {
        return availableFormats;
    }

    // This plain setter is the mapped one, and the varargs overload below only builds its
    // argument.
    public void setAvailableFormats(final String availableFormats) {
        this.availableFormats = availableFormats;
    }

    @Transient
    public void setAvailableFormats(final ReportFormat... reportFormats) {
        // Codes are appended in argument order, so (CSV, HTML) gives "ch", no arguments give an
        // empty string, and a repeated format repeats its code.
        String form = "";
        for (final ReportFormat reportFormat : reportFormats) {
            form += reportFormat.code;
        }
        setAvailableFormats(form);
    }

    // Lazy and optional, and null until setFileSpaceAllocation or setFileSpace places the report's
    // output.
    @Override
    @ManyToOne(fetch = FetchType.LAZY, optional = true)
    @JoinColumn(name = "file_space_id", nullable = true)
    public FileSpace getFileSpace() {
        return fileSpace;
    }

    public void setFileSpace(final FileSpace fileSpace) {
        this.fileSpace = fileSpace;
    }

    // Non-null only for jobs linked to a schedule, and isScheduled and getScheduledReportId both
    // test this link.
    @ManyToOne(fetch = FetchType.LAZY, optional = true)
    @JoinColumn(name = "scheduled_report_id", nullable = true)
    public ScheduledReport getScheduledReport() {
        return scheduledReport;
    }

    public void setScheduledReport(ScheduledReport scheduledReport) {
        this.scheduledReport = scheduledReport;
    }

    // Required for validation, and fixed after construction because the setter is private.
    @JdbcTypeCode(SqlTypes.CLOB)
    @NotNull
    public String getName() {
        return name;
    }

    @SuppressWarnings("UnusedDeclaration")
    private void setName(String name) {
        this.name = name;
    }

    // A new ReportNameGenerator is built on each call, so nothing is cached on the job.
    @Transient
    public String getNameIgnoringDataRange(UiBundle.Accessor uiBundle) {
        return new ReportNameGenerator().ignoringDataRange(this, uiBundle);
    }

    @JdbcTypeCode(SqlTypes.CLOB)
    public String getNotes() {
        return notes;
    }

    @SuppressWarnings("UnusedDeclaration")
    private void setNotes(final String notes) {
        this.notes = notes;
    }

    @NotNull
    public ReportType getType() {
        return type;
    }

    private void setType(final ReportType type) {
        this.type = type;
    }

    public LocalDate getStartDate() {
        return startDate;
    }

    private void setStartDate(final LocalDate date) {
        startDate = date;
    }

    // Joins startDate with reportTime through DateUtil, giving an instant rather than a calendar
    // day.
    @Transient
    public Date getSystemStartDateTime() {
        return DateUtil.fromServerLocalDateWithTime(getStartDate(), getReportTime());
    }

    public Instant getDataRangeStart() {
        return dataRangeStart;
    }

    private void setDataRangeStart(final Instant reportPeriodStart) {
        this.dataRangeStart = reportPeriodStart;
    }

    public LocalDate getEndDate() {
        return endDate;
    }

    private void setEndDate(final LocalDate date) {
        endDate = date;
    }

    @Transient
    public Date getSystemEndDateTime() {
        // Without a report time the period runs to 23:59:59.999999999 on endDate in the system
        // default zone. java.util.Date keeps only milliseconds, so the result ends at .999.
        if (getReportTime() == null) {
            return Date.from(getEndDate().atTime(23, 59, 59, 999999999).
                    atZone(ZoneId.systemDefault()).toInstant());
        }

        // With a report time set, DateUtil decides how endDate and reportTime combine into the
        // upper bound.
        return DateUtil.fromServerLocalEndDateWithTime(getEndDate(), getReportTime());
    }

    public Instant getDataRangeEnd() {
        return dataRangeEnd;
    }

    private void setDataRangeEnd(final Instant dataRangeEnd) {
        this.dataRangeEnd = dataRangeEnd;
    }

    @ManyToOne(fetch = FetchType.LAZY, optional = true)
    @JoinColumn(name = "device_id", nullable = true)
    public Device getDevice() {
        return device;
    }

    public void setDevice(final Device device) {
        this.device = device;
    }

    @ManyToOne(fetch = FetchType.LAZY, optional = true)
    @JoinColumn(name = "device_operator_id", nullable = true)
    public PssUserOrGroup getDeviceOperator() {
        return deviceOperator;
    }

    public void setDeviceOperator(final PssUserOrGroup operator) {
        this.deviceOperator = operator;
    }

    @JdbcTypeCode(SqlTypes.CLOB)
    public String getArgs() {
        return args;
    }

    public void setArgs(final String args) {
        this.args = args;
    }

    // Reads the volatile field without taking the lock.
    @NotNull
    public ReportStatus getStatus() {
        return status;
    }

    // Synchronized so it cannot interleave with the check in reportCancelling. Every status change
    // clears the progress message, so a message never outlives the state it described.
    public synchronized void setStatus(final ReportStatus status) {
        this.status = status;
        setGenerationStatusMsg(null);
    }

    @NotNull
    @Temporal(TemporalType.TIMESTAMP)
    public Date getCreationTime() {
        return creationTime;
    }

    public void setCreationTime(final Date time) {
        this.creationTime = time;
    }

    @Temporal(TemporalType.TIMESTAMP)
    public Date getGenerationStartTime() {
        return generationStartTime;
    }

    public void setGenerationStartTime(final Date time) {
        this.generationStartTime = time;
    }

    @Temporal(TemporalType.TIMESTAMP)
    public Date getGenerationEndTime() {
        return generationEndTime;
    }

    public void setGenerationEndTime(final Date generationEndTime) {
        this.generationEndTime = generationEndTime;
    }

    @Temporal(TemporalType.TIMESTAMP)
    public Date getDeletionTime() {
        return deletionTime;
    }

    public void setDeletionTime(final Date time) {
        this.deletionTime = time;
    }

    // Holds the failure message after reportFailed, and every other lifecycle method sets it back
    // to null.
    @JdbcTypeCode(SqlTypes.CLOB)
    public String getReport() {
        return report;
    }

    public void setReport(final String report) {
        this.report = report;
    }

    // Required and limited to 255 characters, yet set only through assignSignature, so a job needs
    // its signature before it passes validation on save.
    @NotNull
    @Column(length = 255)
    public String getSignature() {
        return signature;
    }

    @SuppressWarnings("UnusedDeclaration")
    private void setSignature(String signature) {
        this.signature = signature;
    }

    public void setSize(Long size) {
        this.size = size;
    }

    @Override
    public Long getSize() {
        return size;
    }

    @Column(nullable = true)
    @JdbcTypeCode(SqlTypes.CLOB)
    public String getAutoCopyFilePath() {
        return autoCopyFilePath;
    }

    public void setAutoCopyFilePath(final String autoCopyFilePath) {
        this.autoCopyFilePath = autoCopyFilePath;
    }

    @Column(nullable = true)
    public LocalTime getReportTime() {
        return reportTime;
    }

    public void setReportTime(LocalTime reportTime) {
        this.reportTime = reportTime;
    }

    // Null for jobs that have no linked schedule.
    @Transient
    public Long getScheduledReportId() {
        return scheduledReport != null ? scheduledReport.getId() : null;
    }

    /**
     * Free form status message companion to getGenerationPercent().
     *
     * @return generation status message
     */
    @Transient
    public String getGenerationStatusMsg() {
        return generationStatusMsg;
    }

    /**
     * @param note status message, or null to clear it
     */
    @Transient
    public void setGenerationStatusMsg(final String note) {
        this.generationStatusMsg = note;
    }

    @Transient
    public void assignSignature(final String signature) {
        // A signature may only be assigned once.
        assert this.signature == null;
        // The assert only runs when assertions are enabled, and otherwise a second call replaces
        // the signature.
        this.signature = signature;
    }

    @Transient
    public void reportStarting() {
        // Starts a run: status becomes GENERATING, the percent goes back to 0, the start time is
        // now and any earlier failure text is cleared. generationEndTime keeps its old value until
        // a terminal call.
        setStatus(ReportStatus.GENERATING);
        setGenerationPercent(0);
        setGenerationStartTime(DateUtil.getNow());
        setReport(null);
    }

    @Transient
    public void reportReady() {
        // Terminal success, with the percent pinned to 100 and the end time stamped after the
        // status change.
        setStatus(ReportStatus.READY);
        setGenerationPercent(100);
        setReport(null);
        setGenerationEndTime(DateUtil.getNow());
    }

    @Transient
    public void reportFailed(final String message) {
        // The message stays in report for display, and the percent drops to 0 rather than staying
        // at its last value.
        setStatus(ReportStatus.FAILED);
        setGenerationPercent(0);
        setReport(message);
        setGenerationEndTime(DateUtil.getNow());
    }

    @Transient
    public void reportCancelled() {
        // Final step after a cancellation request, which clears report just as a success does.
        setStatus(ReportStatus.CANCELLED);
        setGenerationPercent(0);
        setReport(null);
        setGenerationEndTime(DateUtil.getNow());
    }

    /**
     * @return true if report job has been set to cancelling
     */
    @Transient
    public synchronized boolean reportCancelling() {
        // Only a running job can move to CANCELLING. A queued or finished job returns false and is
        // left as it is. The check and the change happen under one lock.
        if (status == ReportStatus.GENERATING) {
            setStatus(ReportStatus.CANCELLING);
            return true;
        }

        return false;
    }

    /**
     * Updates the progress message and, if given, the percent complete.
     *
     * @param statusMsg       progress message
     * @param percentComplete percent complete
     */
    @Transient
    public void updateGenerationStatus(final String statusMsg, final Integer percentComplete) {
        // The message is always replaced, even by null, while a null percent leaves the current
        // one alone. For example, ("Reading", null) after 40 keeps 40.
        setGenerationStatusMsg(statusMsg);

        if (percentComplete != null) {
            setGenerationPercent(percentComplete);
        }
    }

    @Transient
    public int getGenerationPercent() {
        // Transient, so progress lives only in memory and reads 0 on a freshly loaded job.
        return generationPercent;
    }

    public void setGenerationPercent(final int percent) {
        generationPercent = percent;
    }

    @Transient
    public boolean isDeleted() {
        // Deletion overrides status: once deletionTime is set, every status check below returns
        // false.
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
    public boolean isCancelled() {
        return !isDeleted() && status == ReportStatus.CANCELLED;
    }

    @Transient
    public boolean isCancelling() {
        return !isDeleted() && status == ReportStatus.CANCELLING;
    }

    @Transient
    public boolean isReadyToView() {
        return (!isDeleted() && status == ReportStatus.READY);
    }

    @Transient
    public boolean isFinished() {
        // The same set as the terminal states of ReportStatus.inProgress, but false for deleted
        // jobs.
        return !isDeleted() && (status == ReportStatus.READY || status == ReportStatus.FAILED ||
                status == ReportStatus.CANCELLED);
    }

    @Transient
    public boolean isScheduled() {
        return scheduledReport != null;
    }

    public void prepareForRetry() {
        // Clears the failure text and progress, then requeues. Start and end times from the
        // earlier run stay until reportStarting and a terminal call replace them.
        report = null;
        generationPercent = 0;
        setStatus(ReportStatus.QUEUED);
    }

    /**
     * @return name of the cached file in the cached folder.
     */
    @Transient
    public String getCachedName() {
        // One cached HTML file per signature.
        return getSignature() + ".html";
    }

    /**
     * @return file name to use when downloading report.
     */
    @Transient
    public String getFileBaseName() {
        final String s;
        // The name depends on the type. For example, an EQUIPMENT job gives
        // report-<shortName>-<creation day as yyyyMMdd>-<lower-case signature>.
        if (type == ReportType.USER_EXPORT) {
            s = String.format("report-%s-%s", getType().shortName, getSignature().toLowerCase());
        } else if (type == ReportType.AUDIT_ENTRIES && !isScheduled()) {
            // Unscheduled audit reports use the current date, not a stored one, so the same job
            // yields a different name on a later day.
            s = String.format("report-%s-%s-%s", type.shortName, DF_DATE.format(DateUtil.getNow()),
                    signature.toLowerCase(Locale.ROOT));
        } else if (type == ReportType.EQUIPMENT) {
            s = String.format("report-%s-%s-%s", getType().shortName, DF_DATE.format(getCreationTime()),
                    getSignature().toLowerCase());
        } else {
            // Other types use their start and end days, with "any" for a missing one, so a job
            // with only an end date gives report-<shortName>-any-<yyyyMMdd>-<signature>.
            s = String.format("report-%s-%s-%s-%s", getType().shortName,
                    getStartDate() == null ? "any" : getStartDate().format(DTF_DATE),
                    getEndDate() == null ? "any" : getEndDate().format(DTF_DATE),
                    getSignature().toLowerCase());
        }
        return s;
    }

    /**
     * @param fileSpace file space holding the report
     * @return folder of this report within the file space
     */
    @Transient
    private File getFolder(final FileSpace fileSpace) {
        // A folder named by the signature under the file space path, matching getPath and
        // isStoredAsDirectory.
        return new File(fileSpace.getPath(), getSignature());
    }

    @Override
    @Transient
    public Filesystem.FileSpaceCategory getFileSpaceCategory() {
        return Filesystem.FileSpaceCategory.REPORTS;
    }

    @Override
    @Transient
    public void setFileSpaceAllocation(final FileSpace fileSpace, final Long size) {
        // Setting location and size in one call keeps them paired.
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
    public String getPath() {
        return signature;
    }

    @Override
    @Transient
    public FileSpaceObjectType getFileSpaceObjectType() {
        return FileSpaceObjectType.REPORT_JOB;
    }

    @Override
    @Transient
    public boolean isFileSpaceObjectComplete() {
        // Complete only once the job has reached a terminal status and is not deleted, so queued,
        // running and cancelling jobs count as incomplete.
        return isFinished();
    }

    @Override
    public String toString() {
        // The checks run in order, so a deleted job shows only "(deleted)". Ready, failed and
        // cancelled jobs get no suffix, and a running job at 40 percent prints "(40%)".
        String str = String.format("Report_%s, %s", getId(), getName());
        if (isDeleted()) {
            str += " (deleted)";
        } else if (isQueued()) {
            str += " (queued)";
        } else if (isCancelling()) {
            str += " (cancelling)";
        } else if (isGenerating()) {
            str += String.format(" (%s%%)", getGenerationPercent());
        }
        return str;
    }
}
