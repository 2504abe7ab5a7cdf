package com.albenex.pss.manager.logic.videos;

import com.albenex.pss.manager.export.FileExport;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.ExportJob;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.SettingsController;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.webserver.api.dto.VideoFileMediaType;

import org.springframework.stereotype.Component;

/**
 * Single-file videos are automatically exported when auto export is enabled and licensed.
 *
 * This takes a video file and submits an auto export job providing that it is exportable
 */
@Component
public class VideoFileAutoExportJobBuilder {
    private final Logic logic;

    public VideoFileAutoExportJobBuilder(Logic logic) {
        this.logic = logic;
    }

    /**
     * Multi-file videos and non-VIDEO media types are never submitted. The job is recorded under
     * the system audit session rather than a user's.
     */
    public void buildAndSubmit(VideoFile videoFile) {
        SettingsController settingsController = logic.getSettings();
        // Settings are checked on every call, so turning auto export off or losing the licence
        // stops new jobs without a restart.
        if (!videoFile.isMultiFile() && settingsController.isAutoExportAndLicensed() && videoFile.getMediaType() == VideoFileMediaType.VIDEO) {
            ExportJob job = FileExport.createAutoFileExportJob(logic, videoFile, settingsController.getAutoFileExportMode());
            logic.exportLogic().addExportJob(job, AuditSession.SYSTEM);
        }
    }
}
