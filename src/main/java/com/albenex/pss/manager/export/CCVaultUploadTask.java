package com.albenex.pss.manager.export;

import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.VideoFile;

import java.util.Date;

/**
 * Uploads a file of an export to the vault, recording it in the job's upload record (stand-in:
 * see {@link OffsiteUploadUnavailableTask}).
 */
public class CCVaultUploadTask extends OffsiteUploadUnavailableTask {

    /** A file to upload, with an optional metadata file. */
    public static class ExportFile extends OffsiteUploadExportFile {
        public ExportFile(VideoFile videoFile, ExportTempFile artefact, String name, Date start, Date end, ExportTempFile metadataFile) {
            super(videoFile, artefact, name, start, end, metadataFile);
        }
    }

    private Device device;
    private String urn;
    private ExportFile file;
    private String groupId;

    public CCVaultUploadTask(ExportTaskHelper helper) {
        super(helper, "the vault");
    }

    /**
     * @param device - the device that recorded the file
     * @param urn - the video's URN, empty for converted footage
     * @param groupId - the upload group the file belongs to, null for none
     */
    public CCVaultUploadTask initialise(Device device, String urn, ExportFile file, String groupId) {
        this.device = device;
        this.urn = urn;
        this.file = file;
        this.groupId = groupId;
        file.addInputsTo(this);
        return this;
    }
}
