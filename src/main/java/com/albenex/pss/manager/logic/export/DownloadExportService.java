/*
 * Serves the download of a finished export job: it looks up the job, checks download rights and
 * that an encrypted export came with a password, writes an EXPORT_DOWNLOAD audit entry, and checks
 * that the stored output exists before any stream is built. It then returns either a zip (when a
 * password is given or the export yields several files) or the single file as is, along with the
 * attachment name. When init settings enable steganography at download, the stored file is first
 * copied to a temp file, marked, digested and audit-logged. That temp file is deleted if
 * preparation fails, or once it has been streamed.
 */
package com.albenex.pss.manager.logic.export;

import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.httpresource.DirectoryStreamingExportZipOutput;
import com.albenex.pss.manager.httpresource.LocalFileStreamingExportZipOutput;
import com.albenex.pss.manager.httpresource.StreamingFileOutput;
import com.albenex.pss.manager.logic.ExportAllowedActions;
import com.albenex.pss.manager.logic.filestore.FileStoreLockException;
import com.albenex.pss.manager.logic.filestore.FileStoreUnavailableException;
import com.albenex.pss.manager.logic.filestore.LockedFileStoreFile;
import com.albenex.pss.manager.logic.steganography.DefaultSteganographyMessageProvider;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.Digest;
import com.albenex.pss.manager.model.ExportJob;
import com.albenex.pss.manager.model.ExportProfileType;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.filesystem.DigestController;
import com.albenex.pss.manager.webserver.api.PssWebApplicationException;
import com.albenex.pss.manager.webserver.auth.PssVisit;
import com.albenex.pss.util.FileUtil;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;

import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.StreamingOutput;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Clock;
import java.util.Optional;
import java.util.UUID;

import org.apache.commons.io.FilenameUtils;

public class DownloadExportService {
    private static final Log LOG = Log.makeLog();
    private final Logic logic;

    public DownloadExportService(Logic logic) {
        this.logic = logic;
    }

    public DownloadExportResult execute(String password, long exportId, PssVisit visit, AuditSession auditSession) throws IOException {
        LOG.info("Download export with id %s", exportId);
        // The download audit entry is written before the existence check, so a request whose
        // output file is missing is still audited.
        ExportJob exportJob = getExportJobAndValidatePermissions(password,exportId, visit);
        auditLogDownloadExport(auditSession, exportJob);
        validateExportExists(exportJob);

        String attachmentName;
        StreamingOutput output;
        // Only a null password together with a single-file export skips zipping, and only then
        // does the attachment keep the export's own filename.
        if (isDownloadEncrypted(password) || !exportJob.producesSingleFile()) {
            // The zip attachment reuses the download filename with its suffix switched to zip,
            // while the entry inside the zip keeps the original name.
            attachmentName = FileUtil.changeFileSuffix(exportJob.getDownloadFilenameSafe(), "zip");
            output = createZipOutput(password, visit, exportJob, auditSession, attachmentName);
        } else {
            output = createOutputForSingleUnencryptedFile(visit, exportJob, auditSession);
            attachmentName = exportJob.getDownloadFilenameSafe();
        }

        return new DownloadExportResult(output, attachmentName);
    }

    private StreamingOutput createZipOutput(String password, PssVisit visit, ExportJob exportJob, AuditSession auditSession, String attachmentName) throws IOException {
        StreamingOutput output;
        LOG.info("Preparing zipped export %s for download.", exportJob.getSignature());
        if(isSteganographyAtDownloadEnabled()) {
            // A marked temp copy exists only for a single output file, so multi-file exports are
            // rejected whenever steganography is on, encrypted or not.
            if( !exportJob.producesSingleFile()) {
                throw new IllegalArgumentException("Steganography is not supported for multi-file exports");
            }
            Path outputFile = createTmpFileWithSteganography(visit, exportJob);
            // The digest is taken from the marked copy, so the audited digest covers the bytes
            // that go into the zip rather than the stored original.
            try {
                calculateDigestAndAuditLog(exportJob, auditSession, outputFile);
            } catch (Exception e) {
                // No output object owns the temp file yet, so it must be removed here or it would
                // stay in the temp export dir.
                Files.deleteIfExists(outputFile);
                throw e;
            }

            LocalFileStreamingExportZipOutput.Parameters parameters = new LocalFileStreamingExportZipOutput.Parameters
                    .Builder()
                    .file(outputFile)
                    .attachmentName(attachmentName)
                    .filenameInZip(exportJob.getDownloadFilenameSafe())
                    .password(password)
                    .exportJobSignature(exportJob.getSignature())
                    .auditSession(auditSession)
                    .deleteFileAfterDownload(true)
                    .build();

            output = new LocalFileStreamingExportZipOutput(parameters);
        } else {
            // Without steganography, the locked file store directory of the job is zipped
            // directly, which also covers multi-file exports.
            output = new DirectoryStreamingExportZipOutput(
                    exportJob,
                    logic,
                    auditSession,
                    logic.getLockedFileStoreDir(exportJob),
                    attachmentName,
                    password
            );
        }
        return output;
    }

    private void calculateDigestAndAuditLog(ExportJob exportJob, AuditSession auditSession, Path outputFile) throws IOException {
        // createDigestData returns a list, and only its first entry, computed with the default
        // digest type, is audit-logged.
        Digest videoDigest = DigestController.createDigestData(outputFile.toFile(), DigestController.DEFAULT_DIGEST_TYPE).get(0);
        auditLogDownloadExportDigest(auditSession, exportJob, videoDigest);
    }

    private StreamingOutput createOutputForSingleUnencryptedFile(PssVisit visit, ExportJob exportJob, AuditSession auditSession) throws IOException {
        StreamingOutput output;
        if(isSteganographyAtDownloadEnabled()) {
            // Null until the marked file exists, because createTmpFileWithSteganography cleans up
            // its own copy when it fails.
            Path outputFile = null;
            try {
                outputFile = createTmpFileWithSteganography(visit, exportJob);
                calculateDigestAndAuditLog(exportJob, auditSession, outputFile);
                output = createStreamingOutputFromTmpFile(outputFile);
            } catch (Exception e) {
                if( outputFile != null ) {
                    Files.delete(outputFile);
                }
                throw e;
            }
        } else {
            // The locked stored output file is streamed unchanged, with no temp copy.
            output = new StreamingFileOutput(logic.getLockedExportOutputFile(exportJob));
        }
        return output;
    }

    private boolean isDownloadEncrypted(String password) {
        // A missing password means a plain download; any non-null value makes the download an
        // encrypted zip.
        return password != null;
    }

    private boolean isSteganographyAtDownloadEnabled() {
        return logic.getInitSettings().getSteganographyDownload();
    }

    private Path createTmpFileWithSteganography(PssVisit visit, ExportJob exportJob) throws IOException {
        // A random UUID name keeps concurrent downloads apart, and the download filename's
        // extension is kept, e.g. "clip.mp4" gives "<uuid>.mp4".
        Path localFileCopy = Paths.get(logic.getTempExportDir().toString(), UUID.randomUUID() + "." + FilenameUtils.getExtension(exportJob.getDownloadFilenameSafe()));
        // The locked store file is closed right after the copy, so it is not held while
        // steganography runs.
        try (LockedFileStoreFile lockedExportFile = logic.getLockedExportOutputFile(exportJob);
             InputStream fileInputStream = lockedExportFile.read();
             OutputStream localFileOutputStream = Files.newOutputStream(localFileCopy)) {
            IoUtil.copyInputStreamToOutputStream(fileInputStream, localFileOutputStream, 4096);
        }
        try {
            String currentUser = visit.getUsername();
            // The path returned by performSteganography, not localFileCopy, is what callers
            // digest, stream and delete.
            return logic.steganographyLogic().performSteganography(exportJob.getSignature(),
                    localFileCopy,
                    currentUser,
                    new DefaultSteganographyMessageProvider(Clock.systemDefaultZone()));
        } catch (Exception e) {
            Files.deleteIfExists(localFileCopy);
            throw e;
        }
    }

    private void auditLogDownloadExport(AuditSession auditSession, ExportJob exportJob) {
        AuditEntryBuilder auditEntryBuilder = new AuditEntryBuilder()
                .withAuditSession(auditSession);
        // With a null job, the entry carries only the audit session.
        if (exportJob != null) {
            auditEntryBuilder.withAffectedExportJob(exportJob)
                    .withAffectedIncident(exportJob.getIncident());
        }
        logic.auditLogic().logAudit(auditEntryBuilder, AuditTemplateType.EXPORT_DOWNLOAD);
    }

    private void auditLogDownloadExportDigest(AuditSession auditSession, ExportJob exportJob, Digest digest) {
        final AuditEntryBuilder auditEntryBuilder = new AuditEntryBuilder()
                .withAuditSession(auditSession)
                .withAffectedExportJob(exportJob)
                .withAffectedIncident(exportJob.getIncident())
                .withDigest(digest);
        // The download filename and digest are also passed as arguments for the
        // EXPORT_DOWNLOAD_DIGEST template.
        logic.auditLogic().logAudit(auditEntryBuilder, AuditTemplateType.EXPORT_DOWNLOAD_DIGEST, exportJob.getDownloadFilenameSafe(), digest);
    }

    private StreamingOutput createStreamingOutputFromTmpFile(Path tmpStegFile) {

        // The temporary file is removed once it has been streamed, whether or not the copy succeeded
        return output -> {
            // This body runs later, when the response is written, so a copy failure becomes an
            // HTTP 500 rather than an exception from execute.
            try (InputStream fis = Files.newInputStream(tmpStegFile)) {
                IoUtil.copyInputStreamToOutputStream(fis, output, 4096);
            } catch (Exception e) {
                LOG.error(e, "Error downloading export");
                throw new WebApplicationException(Response.Status.INTERNAL_SERVER_ERROR);
            } finally {
                Files.delete(tmpStegFile);
            }
        };
    }

    private ExportJob getExportJobAndValidatePermissions(String password, long exportId, PssVisit visit) {
        ExportJob exportJob;
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
            // A missing export id becomes 404. The read-only context is closed before the
            // permission checks use the loaded job.
            exportJob = Optional.ofNullable(ctxt.db.exportJobs.findWithJoins(exportId))
                    .orElseThrow(() -> new WebApplicationException(Response.Status.NOT_FOUND));
        }
        // Jobs the visit may not download are rejected with 403 before the password is checked.
        if ( ! new ExportAllowedActions(exportJob, visit).canDownload()) {
            throw new WebApplicationException(Response.Status.FORBIDDEN);
        }
        // An encrypted export downloaded with a null password is a 400, because the zip needs the
        // password.
        if (exportJob.isEncryptedExport() && password == null) {
            LOG.error("Export job %s is encrypted and requires a password to be set before download", exportJob.getSignature());
            throw new WebApplicationException(Response.Status.BAD_REQUEST);
        }
        return exportJob;
    }

    private void validateExportExists(ExportJob exportJob) {
        // Evidence exports skip this check. For every other profile, the locked output file must
        // exist or the request ends with 400.
        if(exportJob.getProfileType() != ExportProfileType.EVIDENCE_EXPORT) {
            try (LockedFileStoreFile checkFile = logic.getLockedExportOutputFile(exportJob)) {
                if (!checkFile.exists()) {
                    LOG.error("File %s for export job %s does not exist", checkFile, exportJob.getSignature());
                    throw new WebApplicationException(Response.Status.BAD_REQUEST);
                }
            } catch (FileStoreUnavailableException | FileStoreLockException e) {
                LOG.error(e, "Cannot download export");
                throw new PssWebApplicationException("errorExportDownloadFailedFileSpaceBroken");
            }
        }
    }
}
