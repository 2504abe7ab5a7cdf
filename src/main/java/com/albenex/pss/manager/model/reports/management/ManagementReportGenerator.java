/*
 * Computes the management summary figures for one fixed time range by running separate count and
 * sum queries against the entity and audit repositories. generate fills a ManagementReport in a
 * set order: video totals, recording totals, incidents, export jobs, active operators and devices,
 * then audit event counts. Every helper opens its own read-only repository and closes it with
 * try-with-resources, so no repository outlives a single query. Instances hold no mutable state,
 * so generate can be called again and will query afresh.
 */
package com.albenex.pss.manager.model.reports.management;

import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.ExportJobFilter;
import com.albenex.pss.manager.model.ExportProfileType;
import com.albenex.pss.manager.model.OwnedItemVisibility;
import com.albenex.pss.manager.repositories.AuditReadRepository;
import com.albenex.pss.manager.repositories.AuditRepositoryFactory;
import com.albenex.pss.manager.repositories.EntityRepositoryFactory;
import com.albenex.pss.manager.repositories.ExportJobRepository;
import com.albenex.pss.manager.repositories.IncidentRepository;
import com.albenex.pss.manager.repositories.VideoFileRepository;
import com.albenex.pss.util.CollectionUtil;

import java.util.Date;

public final class ManagementReportGenerator
{
    private final EntityRepositoryFactory entityRepositoryFactory;
    private final AuditRepositoryFactory auditRepositoryFactory;

    /**
     * The range is fixed at construction and passed unchanged to every query.
     */
    private final Date startTime;
    private final Date endTime;

    public ManagementReportGenerator(EntityRepositoryFactory entityRepositoryFactory, AuditRepositoryFactory auditRepositoryFactory,
            Date startTime, Date endTime)
    {
        this.entityRepositoryFactory = entityRepositoryFactory;
        this.auditRepositoryFactory = auditRepositoryFactory;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public ManagementReport generate()
    {
        ManagementReport summaryReport = new ManagementReport();

        int count = countVideoFiles(startTime, endTime);
        summaryReport.setTotalNumberOfVideos(count);
        // Duration, average and size are only queried when at least one video exists, which keeps
        // the average from dividing by zero; with a count of 0 those setters are never called.
        // Example: 4 videos totalling 1000 give an average of 250, and 3 videos totalling 1000
        // give 333 because the long division truncates.
        if (count > 0)
        {
            long length = sumVideoDuration(startTime, endTime);
            summaryReport.setTotalLengthOfVideos(length);
            summaryReport.setAverageVideoLength((int) (length / count));
            summaryReport.setTotalStorageSizeOfVideos(sumVideoSize(startTime, endTime));
        }

        int recordingsCount = countRecordingEntries(startTime, endTime);
        summaryReport.setNumberOfRecordings(recordingsCount);
        // The same guard applies to recordings, and both averages use integer division: 10,000
        // bytes over 3 recordings gives an average size of 3,333.
        if (recordingsCount > 0)
        {
            long length = sumRecordingsDuration(startTime, endTime);
            summaryReport.setLengthOfRecordings(length);
            summaryReport.setAverageRecordingDuration(length / recordingsCount);
            long storageSize = sumRecordingsSize(startTime, endTime);
            summaryReport.setTotalRecordingStorageSize(storageSize);
            summaryReport.setAverageRecordingSize(storageSize / recordingsCount);
        }

        summaryReport.setNumberOfIncidents(countIncidents(startTime, endTime));
        summaryReport.setNumberOfExportJobs(findNumberOfExportJobs(startTime, endTime));
        summaryReport.setNumberOfActiveDeviceOperators(countOperators(startTime, endTime));
        summaryReport.setNumberOfActiveDevices(countDevices(startTime, endTime));

        // Four audit event types are counted through the non-video audit query, with one call and
        // one repository per type.
        summaryReport.setNumberOfVideoFailsQualityTest(countNonVideoAuditEntries(startTime, endTime, AuditEntry.EventType.VIDEO_FAILS_QUALITY_TEST));
        summaryReport.setNumberOfDeviceKeyExport(countNonVideoAuditEntries(startTime, endTime, AuditEntry.EventType.DEVICE_KEY_EXPORT));
        summaryReport.setNumberOfPartialDownload(countNonVideoAuditEntries(startTime, endTime, AuditEntry.EventType.SYSTEM_REMOVE_PARTIAL_DOWNLOAD));
        summaryReport.setNumberOfFootageDeletionRequests(countNonVideoAuditEntries(startTime, endTime, AuditEntry.EventType.FOOTAGE_DELETION_REQUEST));

        // Policy deletions are counted from FOOTAGE_DELETE events through the video audit query
        // instead.
        summaryReport.setNumberOfFileDeletedByPolicy(countVideoAuditDeleteEntries(startTime, endTime));

        return summaryReport;
    }

    /**
     * Counts export jobs created in the range across all visibilities, including completed
     * automatic jobs, but only for the seven listed profile types; a job with any other profile
     * type is not counted.
     */
    private int findNumberOfExportJobs(Date startDate, Date endDate)
    {
        ExportJobFilter exportJobFilter = new ExportJobFilter();
        exportJobFilter.visibility = OwnedItemVisibility.FILTER_INCLUDE_ALL;
        exportJobFilter.includeCompletedAuto = true;
        exportJobFilter.profileTypes = CollectionUtil.list(
                ExportProfileType.VIDEO_DVD, ExportProfileType.VIDEO_MP4, ExportProfileType.EVIDENCE_EXPORT, ExportProfileType.XMP,
                ExportProfileType.FILE, ExportProfileType.PSS, ExportProfileType.GENETEC_CLEARANCE);
        // The filter takes Instants, so the Dates are converted here; both bounds must be non-null
        // or the toInstant call throws.
        exportJobFilter.createStartDateTime = startDate.toInstant();
        exportJobFilter.createEndDateTime = endDate.toInstant();

        try (ExportJobRepository repo = entityRepositoryFactory.createReadOnly(ExportJobRepository.class))
        {
            return repo.count(exportJobFilter);
        }
    }

    private int countVideoFiles(Date start, Date end)
    {
        try (VideoFileRepository repo = entityRepositoryFactory.createReadOnly(VideoFileRepository.class))
        {
            return repo.count(start, end, true, false);
        }
    }

    private int countIncidents(Date start, Date end)
    {
        try (IncidentRepository repo = entityRepositoryFactory.createReadOnly(IncidentRepository.class))
        {
            return repo.count(start, end);
        }
    }

    private int countOperators(Date start, Date end)
    {
        try (VideoFileRepository repo = entityRepositoryFactory.createReadOnly(VideoFileRepository.class))
        {
            return repo.countOperators(start, end);
        }
    }

    private int countDevices(Date start, Date end)
    {
        try (VideoFileRepository repo = entityRepositoryFactory.createReadOnly(VideoFileRepository.class))
        {
            return repo.countDevices(start, end);
        }
    }

    /**
     * Audit counts use the audit factory's read repository rather than the entity factory, and the
     * event type selects which entries are counted.
     */
    private int countNonVideoAuditEntries(Date start, Date end, AuditEntry.EventType eventType)
    {
        try (AuditReadRepository repo = auditRepositoryFactory.createReadRepository())
        {
            return repo.countNonVideoAuditEntries(start, end, eventType);
        }
    }

    private int countVideoAuditDeleteEntries(Date start, Date end)
    {
        try (AuditReadRepository repo = auditRepositoryFactory.createReadRepository())
        {
            return repo.countVideoAuditEntries(start, end, AuditEntry.EventType.FOOTAGE_DELETE);
        }
    }

    private long sumVideoDuration(Date start, Date end)
    {
        try (VideoFileRepository repo = entityRepositoryFactory.createReadOnly(VideoFileRepository.class))
        {
            return repo.sumDuration(start, end, false, false);
        }
    }

    private long sumVideoSize(Date start, Date end)
    {
        try (VideoFileRepository repo = entityRepositoryFactory.createReadOnly(VideoFileRepository.class))
        {
            return repo.sumSize(start, end, false, false, false);
        }
    }

    /**
     * Recording figures come from the video file repository's dedicated recording queries,
     * separate from the video file counts above.
     */
    private int countRecordingEntries(Date start, Date end)
    {
        try (VideoFileRepository repo = entityRepositoryFactory.createReadOnly(VideoFileRepository.class))
        {
            return repo.countRecordings(start, end);
        }
    }

    private long sumRecordingsDuration(Date start, Date end)
    {
        try (VideoFileRepository repo = entityRepositoryFactory.createReadOnly(VideoFileRepository.class))
        {
            return repo.sumRecordingsDuration(start, end);
        }
    }

    private long sumRecordingsSize(Date start, Date end)
    {
        try (VideoFileRepository repo = entityRepositoryFactory.createReadOnly(VideoFileRepository.class))
        {
            return repo.sumRecordingsSize(start, end);
        }
    }
}
