/*
 * Builds a management summary report of camera, agent, recording, storage and incident-export
 * figures for one date range. The constructor fixes the range and looks up the agent role and the
 * incident text field named in settings, throwing an Error if either is absent, so generate()
 * never starts without them. generate() then works out each figure in turn and writes it into a
 * new report. Device counts come from the device logic, user counts and video counts and sums come
 * from read-only repositories opened and closed per query, and footage usage comes from the file
 * storage logic. The camera, agent and incident ratios check their denominators first and report 0
 * when the count is zero.
 */
package com.albenex.pss.manager.model.reports.managementhighlevelsummary;

import com.albenex.pss.manager.db.dao.PssUserOrGroupDao;
import com.albenex.pss.manager.logic.authentication.RoleLogic;
import com.albenex.pss.manager.logic.customFields.CustomFieldsLogic;
import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.logic.device.DeviceLogic;
import com.albenex.pss.manager.logic.filestore.FileStorageBytes;
import com.albenex.pss.manager.logic.filestore.FileStorageLogic;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.custom_fields.CustomFieldFamily;
import com.albenex.pss.manager.model.filesystem.Filesystem;
import com.albenex.pss.manager.model.users.PssRole;
import com.albenex.pss.manager.repositories.DeviceRepository;
import com.albenex.pss.manager.repositories.EntityRepositoryFactory;
import com.albenex.pss.manager.repositories.PssUserAndGroupRepository;
import com.albenex.pss.manager.repositories.VideoFileRepository;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.StringUtil;

import java.time.Instant;
import java.util.Date;
import java.util.Optional;

/**
 * Each instance is bound to one date range and is normally built through the factory below, which
 * supplies the shared services.
 */
public class ManagementHighLevelSummaryReportGenerator {

    private final Date startDate;
    private final Date endDate;
    private final Instant now;
    /**
     * Configured number of days counted as one month, multiplied by month indexes to get the day
     * bounds of the export-age buckets.
     */
    private final int daysInMonth;
    private final PssRole userRole;
    private final CustomField incidentField;
    private final EntityRepositoryFactory entityRepositoryFactory;
    private final DeviceLogic deviceLogic;
    private final FileStorageLogic fileStorageLogic;
    private final InitSettings initSettings;

    public ManagementHighLevelSummaryReportGenerator(Date startDate, Date endDate, EntityRepositoryFactory entityRepositoryFactory, 
                                                     RoleLogic roleLogic, CustomFieldsLogic customFieldsLogic, 
                                                     DeviceLogic deviceLogic, FileStorageLogic fileStorageLogic,
                                                     InitSettings initSettings) {
        this.startDate = startDate;
        this.endDate = endDate;
        this.daysInMonth = initSettings.getManagementHighLevelSummaryReportDaysInAMonth();
        this.entityRepositoryFactory = entityRepositoryFactory;
        this.deviceLogic = deviceLogic;
        this.fileStorageLogic = fileStorageLogic;
        this.initSettings = initSettings;
        
        now = DateUtil.getInstantMs();        
        String roleName = initSettings.getManagementHighLevelSummaryReportAgentRoleName();
        // Takes the first role whose name matches the configured name, so if several roles share
        // that name, list order decides which one is used.
        Optional<PssRole> optionalRole = roleLogic.getPssRoles().stream()
                .filter(role -> StringUtil.areEqual(role.getName(), roleName))
                .findFirst();
        if (optionalRole.isEmpty()) {
            // An Error rather than a checked exception, so a missing role fails the factory's
            // create call and no report is produced.
            throw new Error("Expecting a role with name " + roleName + " for counting users");
        }
        this.userRole = optionalRole.get();
        
        // Find the incident custom field
        String udfName = initSettings.getManagementHighLevelSummaryReportIncidentCustomFieldName();
        // The field must be in the INCIDENT_ALL family and have the TEXT value type, and a null
        // result is treated as missing.
        this.incidentField = customFieldsLogic.getCustomField(CustomFieldFamily.INCIDENT_ALL, CustomField.CustomFieldValueType.TEXT, udfName);
        if (incidentField == null) {
            throw new Error("Expecting a user defined incident field with name " + udfName);
        }
    }
    
    public ManagementHighLevelSummaryReport generate() {
        
        ManagementHighLevelSummaryReport report = new ManagementHighLevelSummaryReport();
        
        // Number of cameras
        long numberOfCameras = calculateNumberOfCameras();
        report.setNumberOfCameras(numberOfCameras);
        
        // Number of active cameras
        long activeCameraCount;
        // The active-camera query runs only when some camera overlaps the range. For example, 3
        // active out of 12 gives 3 / 12.0 * 100 = 25.0.
        if (numberOfCameras > 0) {
            activeCameraCount = calculateActiveCameras();
            report.setPercentageActiveCameras(activeCameraCount / (double) numberOfCameras * 100);
        } else {
            activeCameraCount = 0;
            report.setPercentageActiveCameras(0D);
        }
        
        // Number of agents
        PssUserOrGroupDao.ManagementHighLevelSummaryReportUserCounts counts = getUsersForReport();
        report.setNumberOfAgents(counts.count);
        // The same zero check as for cameras. For example, 40 active agents out of 50 gives 80.0.
        report.setPercentageActiveAgents(counts.count > 0 ? counts.activeCount / (double) counts.count * 100 : 0D);
        
        // Total duration of recordings        
        double lengthOfRecordingsHours = calculateHoursOfRecordings();
        report.setTotalDurationOfRecordings(lengthOfRecordingsHours);
        
        // Average video recording time
        report.setAverageVideoRecordingTime(activeCameraCount > 0 ? lengthOfRecordingsHours / activeCameraCount : 0);
        
        // Average video size in MB
        double sizeOfRecordingsMb = calculateSizeOfRecordings(false);
        report.setAverageVideoSizeMb(activeCameraCount > 0 ? sizeOfRecordingsMb / activeCameraCount : 0);
        
        // Total video size over the month in MB
        report.setTotalVideoSizeMonthMb(sizeOfRecordingsMb);
        
        // Size of automatically deleted footage in MB
        double sizeOfDeletedRecordingsMb = calculateSizeOfRecordings(true);
        report.setTotalVideoDeletedSizeMonthMb(sizeOfDeletedRecordingsMb);
        
        // Get information about storage usage
        FileStorageBytes footageUsage = fileStorageLogic.getAllStorageUse().get(Filesystem.FileSpaceCategory.FOOTAGE);
        
        // Change in disk occupancy in the month in MB
        double changeInMb = sizeOfRecordingsMb - sizeOfDeletedRecordingsMb;
        report.setChangeInStorageOccupancyMonthMb(changeInMb);
        
        // Percentage change in storage occupancy (over maximum disk space available in the volume)
        report.setPercentageChangeInStorageOccupancy((changeInMb * 1000 * 1000) / footageUsage.maxBytes * 100);
        
        // Disk saturation percentage
        report.setDiskSaturationPercentage(footageUsage.usedBytes / (double) footageUsage.maxBytes * 100);
        
        // Percentage of videos exported for legal, admin and education purposes
        long totalVideosInIncidentsThisMonth = calculateVideoCountInIncidentWithFieldValue(null);
        if (totalVideosInIncidentsThisMonth > 0) {
            long legalVideos = calculateVideoCountInIncidentWithFieldValue(initSettings.getManagementHighLevelSummaryReportIncidentCustomFieldValueLegal());
            long adminVideos = calculateVideoCountInIncidentWithFieldValue(initSettings.getManagementHighLevelSummaryReportIncidentCustomFieldValueAdmin());
            long educationVideos = calculateVideoCountInIncidentWithFieldValue(initSettings.getManagementHighLevelSummaryReportIncidentCustomFieldValueEducation());
            report.setPercentageVideosExportedForLegal((legalVideos / (double) totalVideosInIncidentsThisMonth) * 100);
            report.setPercentageVideosExportedForAdmin((adminVideos / (double) totalVideosInIncidentsThisMonth) * 100);
            report.setPercentageVideosExportedForEducation((educationVideos / (double) totalVideosInIncidentsThisMonth) * 100);
        } else {
            report.setPercentageVideosExportedForLegal(0D);
            report.setPercentageVideosExportedForAdmin(0D);
            report.setPercentageVideosExportedForEducation(0D);
        }
        
        // Percentages of videos exported after each period of time
        long totalVideosInIncidents = calculateVideoCountInIncidentsAfter(null, null);
        if (totalVideosInIncidents > 0) {
            long totalVideosInIncidentsAfter1Month = calculateVideoCountInIncidentsAfter(null, 1);
            long totalVideosInIncidentsAfter2Months = calculateVideoCountInIncidentsAfter(1, 2);
            long totalVideosInIncidentsAfter3Months = calculateVideoCountInIncidentsAfter(2, 3);
            long totalVideosInIncidentsAfter4Months = calculateVideoCountInIncidentsAfter(3, 4);
            long totalVideosInIncidentsAfter5Months = calculateVideoCountInIncidentsAfter(4, 5);
            long totalVideosInIncidentsAfter6Months = calculateVideoCountInIncidentsAfter(5, null);

            report.setPercentageVideosExportedAfter1Month((totalVideosInIncidentsAfter1Month / (double) totalVideosInIncidents) * 100);
            report.setPercentageVideosExportedAfter2Months((totalVideosInIncidentsAfter2Months / (double) totalVideosInIncidents) * 100);
            report.setPercentageVideosExportedAfter3Months((totalVideosInIncidentsAfter3Months / (double) totalVideosInIncidents) * 100);
            report.setPercentageVideosExportedAfter4Months((totalVideosInIncidentsAfter4Months / (double) totalVideosInIncidents) * 100);
            report.setPercentageVideosExportedAfter5Months((totalVideosInIncidentsAfter5Months / (double) totalVideosInIncidents) * 100);
            report.setPercentageVideosExportedAfter6Months((totalVideosInIncidentsAfter6Months / (double) totalVideosInIncidents) * 100);
        } else {
            report.setPercentageVideosExportedAfter1Month(0D);
            report.setPercentageVideosExportedAfter2Months(0D);
            report.setPercentageVideosExportedAfter3Months(0D);
            report.setPercentageVideosExportedAfter4Months(0D);
            report.setPercentageVideosExportedAfter5Months(0D);
            report.setPercentageVideosExportedAfter6Months(0D);
        }
        
        return report;
    }
    
    /**
     * Counts each device returned by getAllDevices whose seen window overlaps the report range.
     */
    private long calculateNumberOfCameras() {
        return deviceLogic.getAllDevices().stream()
                .filter(dc -> wasDeviceAvailableDuringReportPeriod(dc))
                .count();
    }
    
    /**
     * The windows overlap when the device was first seen on or before the end and was last seen on
     * or after the start, or has no last-seen time. A device with no first-seen time is left out.
     * For example, with a 1–31 March range, first seen 15 Feb and last seen 2 March is counted,
     * while last seen 28 Feb is not.
     */
    public boolean wasDeviceAvailableDuringReportPeriod(DeviceController dc) {
        Instant firstSeenTime = dc.getFirstSeenTime() == null ? null : dc.getFirstSeenTime().toInstant();
        if (firstSeenTime == null) {
            return false;
        }
        
        Instant lastSeenTime = dc.getLastSeenTime() == null ? null : dc.getLastSeenTime().toInstant();
        
        Instant start = startDate.toInstant();
        Instant end = endDate.toInstant();
        return firstSeenTime.compareTo(end) <= 0 && (lastSeenTime == null || lastSeenTime.compareTo(start) >= 0);
    }
    
    private long calculateActiveCameras() {
        // The try-with-resources block closes each read-only repository after its single query, so
        // every helper below opens its own.
        try (DeviceRepository repo = entityRepositoryFactory.createReadOnly(DeviceRepository.class)) {            
            return repo.findCountDevicesUndockedAssigned(startDate.toInstant(), endDate.toInstant());
        }        
    }
    
    private PssUserOrGroupDao.ManagementHighLevelSummaryReportUserCounts getUsersForReport() {
        try (PssUserAndGroupRepository repo = entityRepositoryFactory.createReadOnly(PssUserAndGroupRepository.class)) {            
            return repo.getInfoForManagementHighLevelSummaryReport(userRole, startDate, endDate);
        }         
    }

    private double calculateHoursOfRecordings() {
        try (VideoFileRepository repo = entityRepositoryFactory.createReadOnly(VideoFileRepository.class)) {            
            // The false and true flags are passed to the repository as they are.
            long durationInTicks = repo.sumDuration(startDate, endDate, false, true);
            // Divides the summed duration by a fixed 324,000,000 to give the figure the report
            // stores as hours.
            return durationInTicks / 324_000_000D;
        }  
    }

    private double calculateSizeOfRecordings(boolean deleted) {
        try (VideoFileRepository repo = entityRepositoryFactory.createReadOnly(VideoFileRepository.class)) {            
            long sizeInBytes = repo.sumSize(startDate, endDate, false, deleted, true);
            // Decimal megabytes, so 2,500,000 bytes gives 2.5.
            return sizeInBytes/ 1_000_000D;
        }  
    }
    
    private long calculateVideoCountInIncidentWithFieldValue(String value) {
        try (VideoFileRepository repo = entityRepositoryFactory.createReadOnly(VideoFileRepository.class)) {            
            return repo.managementHighLevelSummaryReportCountVideosInIncident(startDate, endDate, incidentField, value);
        }  
    }
    
    private long calculateVideoCountInIncidentsAfter(Integer startMonth, Integer endMonth) {
        try (VideoFileRepository repo = entityRepositoryFactory.createReadOnly(VideoFileRepository.class)) {            
            // Turns month indexes into day counts. For example, with daysInMonth 30, (2,3) becomes
            // 60 and 90, and a null bound stays null.
            return repo.managementHighLevelSummaryReportCountVideosAddedToIncidentAfterTimes(
                        startMonth == null ? null : startMonth*daysInMonth, 
                        endMonth == null ? null : endMonth*daysInMonth);
        }  
    }
        
}
