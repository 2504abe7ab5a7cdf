/*
 * Builds the per-scan task that moves an image scan to PROCESSING and then to PROCESSED or FAILED,
 * reporting each state to an audit logger and then to a database-update callback. For ftp and
 * sftp, the task reloads the scan, gets its image file through a callback and uploads it with an
 * uploader that startup creates. For log, the task only marks the scan processing and then
 * processed. The uploader field is read when the task is built, so startup must run before
 * getTypeSpecificHandlerTask for ftp and sftp; shutdown releases the uploader if one exists.
 */
package com.albenex.pss.manager.logic.imageanalysis;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.model.ImageAnalysisSettings;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.imageanalysis.ImageAnalysisInitSettings;
import com.albenex.pss.manager.model.imageanalysis.ImageScan;
import com.albenex.pss.manager.util.uploader.FtpUploader;
import com.albenex.pss.manager.util.uploader.SftpUploader;
import com.albenex.pss.manager.util.uploader.Uploader;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.io.File;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

public class ImageScanProcessor {

    private static final Log LOG = Log.makeLog();
    private final ImageScanHandlerType type;
    private final UiBundle.Accessor uiBundle;
    /**
     * Null until startup creates it for ftp or sftp; it stays null for log.
     */
    private Uploader uploader;

    ImageScanProcessor(ImageAnalysisInitSettings initSettings, UiBundle.Accessor uiBundle) {
        this.type = initSettings.getHandlerType();
        this.uiBundle = uiBundle;
    }

    Consumer<ImageScan> getTypeSpecificHandlerTask(
            Consumer<ImageScan> dbUpdateFunction,
            Function<ImageScan, ImageScan> imageScanInitializer,
            BiConsumer<VideoFile, Consumer<File>> getFile,
            ImageScanAuditLogger logger) {
        return switch (type) {
            case ftp, sftp -> upload(uploader, dbUpdateFunction, imageScanInitializer, getFile, logger);
            case log -> logAndProgressState(dbUpdateFunction, logger);
        };
    }

    // upload the given image to the configured ftp or sftp server
    private Consumer<ImageScan> upload(
            Uploader uploader,
            Consumer<ImageScan> dbUpdater,
            Function<ImageScan, ImageScan> imageScanInitializer,
            BiConsumer<VideoFile, Consumer<File>> getFileAndProcess, ImageScanAuditLogger logger) {
        return scan -> {
            // A null result means the scan is no longer in the DB, so nothing is uploaded or
            // updated.
            ImageScan initialized = imageScanInitializer.apply(scan);

            if (initialized != null) {
                // PROCESSING is stored before the file is fetched, so the DB shows the scan in
                // progress during the upload.
                setAsProcessing(dbUpdater, logger, initialized);
                if (!initialized.getImageFile().isDeletionRequested()) {
                    // The callback is handed the video file and a consumer that receives the
                    // fetched file, or null if it could not be got.
                    getFileAndProcess.accept(initialized.getImageFile(), uploadTheFile(uploader, dbUpdater, logger, initialized));
                } else {
                    failUpdateOp(dbUpdater, logger, initialized, UiBundle.Key.ImageAnalysisErrorImageDeleted.noArgs());
                }
            } else {
                LOG.info("Scan not present in DB! %s :: %s - might have already been handled", scan.getId(), scan.getImageScanState());
            }
        };
    }

    private Consumer<File> uploadTheFile(Uploader uploader, Consumer<ImageScan> dbUpdater,
            ImageScanAuditLogger logger, ImageScan scan) {
        // A null file fails the scan with the unable-to-get-image message, which carries the scan
        // id.
        return file -> Optional.ofNullable(file)
                .ifPresentOrElse(
                        fileToUpload -> doUpload(uploader, dbUpdater, logger, scan, fileToUpload),
                        () -> failUpdateOp(dbUpdater, logger, scan, UiBundle.Key.ImageAnalysisErrorUnableToGetImage.addArgs(scan.getId())));
    }

    private void doUpload(Uploader uploader, Consumer<ImageScan> dbUpdater,
            ImageScanAuditLogger logger, ImageScan scan,
            File fileToUpload) {
        try {
            // The remote directory is the device serial number, and the remote name is the scan's
            // upload filename, or the image file's name when that is null.
            String dir = scan.getImageFile().getDevice().getSerialNumber();
            // The uploader reports its result through the two callbacks; each callback does the
            // final state change and DB write.
            uploader.upload(
                    fileToUpload,
                    Optional.ofNullable(scan.getUploadFilename()).orElse(scan.getImageFile().getName()),
                    dir,
                    () -> successUpdateOp(dbUpdater, logger, scan),
                    msg -> failUpdateOp(dbUpdater, logger, scan, msg));
        } catch (Exception e) {
            LOG.error(e, "Failure during upload operation");
            // Only exceptions thrown by the upload call itself land here; they fail the scan with
            // the general upload error carrying the exception message.
            failUpdateOp(dbUpdater, logger, scan, UiBundle.Key.ImageAnalysisErrorGeneralUploadError.addArgs(e.getMessage()));
        }
    }

    private static Consumer<ImageScan> logAndProgressState(Consumer<ImageScan> dbUpdater, ImageScanAuditLogger logger) {
        // No file is touched: each scan is written twice, first as PROCESSING and then as
        // PROCESSED.
        return i -> {
            setAsProcessing(dbUpdater, logger, i);
            successUpdateOp(dbUpdater, logger, i);
        };
    }

    // Set a scan as in progress - this also happens again when a failed scan is retried
    private static void setAsProcessing(Consumer<ImageScan> dbUpdater, ImageScanAuditLogger logger, ImageScan imageScan) {
        imageScan.setImageScanState(ImageScan.ImageScanState.PROCESSING);
        // Clearing the message means a retried failed scan does not keep showing its old error
        // while it runs again.
        imageScan.setErrorMessage("");
        logger.auditLogImageSubmitted(imageScan);
        dbUpdater.accept(imageScan);
    }

    private static void successUpdateOp(Consumer<ImageScan> dbUpdater, ImageScanAuditLogger logger, ImageScan i) {
        // processedAt is stamped on success and on failure alike.
        i.setProcessedAt(DateUtil.getInstant());
        i.setImageScanState(ImageScan.ImageScanState.PROCESSED);
        i.setErrorMessage("");
        logger.auditLogImageCompleted(i);
        dbUpdater.accept(i);
    }

    private void failUpdateOp(Consumer<ImageScan> dbUpdater, ImageScanAuditLogger logger, ImageScan i, UiBundle.MessageFormatArgs error) {
        i.setProcessedAt(DateUtil.getInstant());
        i.setImageScanState(ImageScan.ImageScanState.FAILED);
        // A null error is stored as an empty message.
        i.setErrorMessage(error != null ? uiBundle.formatString(error) : "");
        logger.auditLogImageFailed(i);
        dbUpdater.accept(i);
    }

    void startup(Function<String, String> decrypterForPassword, ImageAnalysisSettings settings) {
        // The log type needs no uploader, so uploader stays null.
        if (type.equals(ImageScanHandlerType.log)) {
            return;
        }

        var username = settings.username;
        // The decrypter runs each time the supplier is asked for the password, not here.
        Supplier<String> password = () -> decrypterForPassword.apply(settings.password);
        var hostAndPort = settings.getHostAndPort(type, uiBundle);
        // A host or port problem is only logged; the uploader is still built with whatever host
        // and port came back.
        if (!StringUtil.isEmpty(hostAndPort.message())) {
            LOG.error(hostAndPort.message());
        }

        LOG.info("Create %s uploader for user %s to %s:%s",
                type, username, hostAndPort.host(), hostAndPort.port());

        // Only ftp and sftp reach this point, so anything other than ftp gets the SFTP uploader.
        uploader = type.equals(ImageScanHandlerType.ftp)
                ? FtpUploader.withUsernamePassword(username, password, hostAndPort.host(), hostAndPort.port())
                : SftpUploader.withUsernamePasswordOnly(username, password, hostAndPort.host(), hostAndPort.port());
    }

    void shutdown() {
        // Does nothing when startup never created an uploader.
        Optional.ofNullable(uploader).ifPresent(Uploader::shutdown);
    }
}
