package com.albenex.pss.manager.logic.report;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.logic.audit.AuditLogic;
import com.albenex.pss.manager.logic.filestore.ExclusiveFileStoreDir;
import com.albenex.pss.manager.logic.filestore.ExclusiveFileStoreFile;
import com.albenex.pss.manager.logic.filestore.FileStorageLogic;
import com.albenex.pss.manager.logic.filestore.FileStoreLockException;
import com.albenex.pss.manager.logic.filestore.LockedFileStoreDir;
import com.albenex.pss.manager.logic.filestore.LockedFileStoreFile;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.UserPairingType;
import com.albenex.pss.manager.model.reports.ReportJob;
import com.albenex.pss.manager.repositories.EntityRepositoryFactory;
import com.albenex.pss.manager.repositories.UserPairingProfileRepository;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

import java.time.LocalTime;
import java.util.Date;
import java.util.regex.Matcher;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * The helper class for handling generic report operations.
 * This will gradually accumulate the generic parts of scheduled reports
 * and one-off reports with the final aim that they are transparent to the user.
 */
@Component
public class ReportHelper {
    private static final LocalTime DEFAULT_REPORT_START_OF_DAY = LocalTime.MIDNIGHT;

    private static final Log LOG = Log.makeLog();
    private final EntityRepositoryFactory entityRepositoryFactory;
    private final FileStorageLogic fileStorageLogic;
    private final LegacyReportHelper legacyReportHelper;
    private final UiBundle.Accessor uiBundle;
    private final AuditLogic auditLogic;

    public ReportHelper(final EntityRepositoryFactory entityRepositoryFactory, final LegacyReportHelper legacyReportHelper,
                        final FileStorageLogic fileStorageLogic, @Qualifier("ServerBundle") final UiBundle.Accessor uiBundle,
                        final AuditLogic auditLogic) {
        this.legacyReportHelper = legacyReportHelper;
        this.entityRepositoryFactory = entityRepositoryFactory;
        this.fileStorageLogic = fileStorageLogic;
        this.uiBundle = uiBundle;
        this.auditLogic = auditLogic;
    }

    /**
     * @param deleteImmediately if true: delete immediately, if false: delete eventually
     */
    public void deleteAndUnreserveReportDir(final ReportJob job, final boolean deleteImmediately) throws FileStoreLockException {
        // Closing the exclusive dir releases its reservation even when deletion throws.
        try (ExclusiveFileStoreDir dir = fileStorageLogic.getExclusiveStoreDir(job)) {
            if (deleteImmediately) {
                dir.deleteNow();
            } else {
                dir.deleteEventually();
            }
        }
    }

    /**
     * Returns a file from the report's directory (optionally a sub directory),
     * rejecting paths that could leave that directory.
     */
    public LockedFileStoreFile getFileFromReportJob(final ReportJob report, String path, final String subDir) throws FileStoreLockException {
        // Rejects any "..", "./", "/." or trailing dot so the path cannot climb out of the report
        // directory; the client just sees not found.
        if (path.endsWith(".") || path.contains("..") || path.contains("/.") || path.contains("./")) {
            throw new WebApplicationException(Response.Status.NOT_FOUND);
        }
        if (path.startsWith("/")) {
            // One leading slash is stripped so the path is treated as relative to the report
            // directory.
            path = path.substring(1);
        }

        LockedFileStoreFile file = null;
        LockedFileStoreDir dir = null;
        try {
            dir = legacyReportHelper.getLockedFileStoreDir(report);
            if (!StringUtil.isEmpty(subDir)) {
                dir = dir.subdirTakingLock(subDir);
            }
            file = dir.fileTakingLock(path);
            LOG.info("Report path %s, displaying file %s", path, file);
            return file;
        } finally {
            // Only the directory is closed here; the returned file keeps its own lock and the
            // caller closes it.
            IoUtil.close(dir);
        }
    }

    /**
     * Returns a string of arguments that should be passed through the command line to each report
     */
    public String getArgs(final String args) {
        StringBuilder sb = new StringBuilder();

        // The read-only repository is closed before args are appended.
        try (UserPairingProfileRepository repo = entityRepositoryFactory.createReadOnly(UserPairingProfileRepository.class)) {
            final boolean isTypeInUse = repo.isTypeInUse(UserPairingType.BLE);
            if (!isTypeInUse) {
                // Leading space separates "noBle" from other arguments; callers' args are appended
                // straight after with no separator added.
                sb.append(" noBle");
            }
        }

        if (StringUtil.isNotEmpty(args)) {
            sb.append(args);
        }

        return sb.toString();
    }

    public ReportJob logAuditForDeletedReportJob(final ReportJob reportJob, final ReportJob updatedReportJob, final AuditSession auditSession) {
        // Only the updated job gets the deletion time; the audit entry names the original job.
        updatedReportJob.setDeletionTime(new Date());
        auditLogic.logAudit(AuditEntryBuilder.create(auditSession).withAffectedReportJob(reportJob), AuditTemplateType.REPORT_DELETE, reportJob.getName());
        return updatedReportJob;
    }

    public ReportJob logAuditForFinishedReportJob(ReportJob reportJob, ReportJob updatedReportJob, AuditSession auditSession) {
        auditLogic.logAudit(AuditEntryBuilder.create(auditSession).withAffectedReportJob(reportJob), AuditTemplateType.REPORT_FINISHED, reportJob.getName(), reportJob.getStatus().name().toLowerCase());
        return updatedReportJob;
    }


    /**
     * Copies the report's CSV file into the active report auto-copy file space
     * if the report has an auto-copy path.
     */
    public void copyCsvReportToAutoCopyFolderIfRequired(ReportJob report,
                                                        ExclusiveFileStoreDir reportDir) throws Exception {
        // Reports without an auto-copy path are skipped silently; a missing file space is an error
        // instead.
        if (report.getAutoCopyFilePath() == null) return;

        // Now check if we have a file store destination for the CSV
        if (!fileStorageLogic.doesActiveReportAutoCopyFileSpaceExist()) {
            LOG.info("There is no Report Auto-Copy file space to copy to.");
            throw new Exception("Required file space not present.");
        }

        String fileName = report.getFileBaseName() + ".csv";

        ExclusiveFileStoreDir targetDir = null;
        try (ExclusiveFileStoreDir targetFileStoreDir = fileStorageLogic.getLockedReportAutoCopyFileStoreDir()) {

            String subDirFilePath = parseSubDirectoryPathFromAutoCopyFields(report.getAutoCopyFilePath(), report);

            // Falls back to the root of the auto-copy space when the path is empty.
            targetDir = targetFileStoreDir;

            // locate the directory that we need to copy to.
            if (StringUtil.isNotEmpty(report.getAutoCopyFilePath())) {
                // The subdir becomes the dir closed in finally, while the root is closed by
                // try-with-resources.
                targetDir = targetFileStoreDir.subdir(subDirFilePath);
            }

            ExclusiveFileStoreFile targetFile = targetDir.file(fileName);
            ExclusiveFileStoreFile fileStoreFile = reportDir.file(report.getFileBaseName() + ".csv");

            // Log the copy source and destination
            // copy the file to the target directory

            LOG.info(String.format("Report Auto-Copy copying %s to %s", report.getFileBaseName(), targetFile.getDirectAccessFile().getAbsolutePath()));

            fileStorageLogic.copyFile(fileStoreFile, targetFile);

        } catch (Exception e) {
            // Any failure, including a lock or copy error, is rewrapped with only its message, so
            // the original stack trace is lost.
            throw new Exception("Scheduled report auto copy failed. " + e.getMessage());
        } finally {
            if (targetDir != null) targetDir.close();
        }
    }

    public static LocalTime getDefaultReportStartOfDay() {
        return DEFAULT_REPORT_START_OF_DAY;
    }

    private String parseSubDirectoryPathFromAutoCopyFields(final String filePath, final ReportJob report) {
        // Replace the auto-copy fields with values from the report, with slashes made safe
        final String startDate = uiBundle.formatShortDate(report.getStartDate()).replace("/", "_");
        // Slashes in the filled values become underscores so a name or date cannot add directory
        // levels; slashes typed in the template itself still do.
        String pathWithFilledFields = filePath.replaceAll(ReportAutoCopyAutoField.FILE_NAME.getRegex(), Matcher.quoteReplacement(report.getNameIgnoringDataRange(uiBundle).replace("/", "_")));
        pathWithFilledFields = pathWithFilledFields.replaceAll(ReportAutoCopyAutoField.START_DATE.getRegex(), startDate);
        pathWithFilledFields = pathWithFilledFields.replaceAll(ReportAutoCopyAutoField.REPORT_TYPE.getRegex(), report.getType().shortName);
        return pathWithFilledFields;
    }
}
