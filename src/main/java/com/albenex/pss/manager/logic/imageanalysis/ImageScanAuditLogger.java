/*
 * Writes audit entries for the stages of an image scan: added, submitted, completed and failed.
 * Each entry is created under the system session and links the scan's video file, that file's
 * device, the file's start time and its operator, with the scan id and file name as template
 * arguments; failures add the scan's error message. Video files and devices are looked up by id,
 * each in its own short read-only database context.
 */
package com.albenex.pss.manager.logic.imageanalysis;

import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.model.AuditUser;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.imageanalysis.ImageScan;

class ImageScanAuditLogger {

    private final Logic logic;

    ImageScanAuditLogger(Logic logic) {
        this.logic = logic;
    }

    private void auditLogFor(ImageScan imageScan, VideoFile videoFile, AuditTemplateType type) {
        final AuditUser auditOperator = logic.getAuditEntryUser(videoFile.getOperator(), null);
        logic.auditLogic().logAudit(
            AuditEntryBuilder.createWithSystemSession()
                .withAffectedVideo(videoFile)
                .withAffectedDevice(getDevice(videoFile))
                .withTimestamp(videoFile.getStartTimeStamp())
                .withAffectedUserOrGroup(auditOperator), type, imageScan.getId(), videoFile.getName());
    }

    /**
     * Uses the supplied video file directly, so no video lookup is needed.
     */
    void auditLogImageAdded(ImageScan imageScan, VideoFile videoFile) {
        auditLogFor(imageScan, videoFile, AuditTemplateType.IMAGE_ANALYSIS_FILE_ADDED);
    }

    void auditLogImageCompleted(ImageScan imageScan) {
        auditLogFor(imageScan, getVideoFile(imageScan), AuditTemplateType.IMAGE_ANALYSIS_COMPLETED);
    }

    void auditLogImageSubmitted(ImageScan imageScan) {
        auditLogFor(imageScan, getVideoFile(imageScan), AuditTemplateType.IMAGE_ANALYSIS_SUBMITTED);
    }

    /**
     * Builds the same entry as auditLogFor, with the scan's error message as an extra template
     * argument.
     */
    void auditLogImageFailed(ImageScan imageScan) {
        VideoFile videoFile = getVideoFile(imageScan);
        final AuditUser auditOperator = logic.getAuditEntryUser(videoFile.getOperator(), null);
        logic.auditLogic().logAudit(
            AuditEntryBuilder.createWithSystemSession()
                .withAffectedVideo(videoFile)
                .withAffectedDevice(getDevice(videoFile))
                .withTimestamp(videoFile.getStartTimeStamp())
                .withAffectedUserOrGroup(auditOperator)
            , AuditTemplateType.IMAGE_ANALYSIS_FAILED, imageScan.getId(), videoFile.getName(), imageScan.getErrorMessage());
    }

    private VideoFile getVideoFile(ImageScan imageScan) {
        // try-with-resources closes the read-only context right after the lookup, so each call
        // opens its own context.
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
            return ctxt.db.videoFiles.get(imageScan.getImageFile());
        }
    }

    private Device getDevice(VideoFile videoFile) {
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
            return ctxt.db.devices.get(videoFile.getDevice());
        }
    }

}
