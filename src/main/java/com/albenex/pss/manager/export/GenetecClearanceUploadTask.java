/*
 * Holds the files to upload, keyed first by device and then by a string key; the single-file
 * constructor keys its one file by its urn. The constructor registers each file's temp files as
 * inputs of this task, so the tasks making them are ordered before it. Running and progress come
 * from the superclass.
 */
package com.albenex.pss.manager.export;

import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.VideoFile;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Uploads files, grouped per device, to the clearance service (stand-in: see
 * {@link OffsiteUploadUnavailableTask}).
 */
public class GenetecClearanceUploadTask extends OffsiteUploadUnavailableTask {

    /** A file to upload, with its location track. */
    public static class ExportFile extends OffsiteUploadExportFile {
        public ExportFile(VideoFile videoFile, ExportTempFile artefact, String name, Date start, Date end, ExportTempFile locationFile) {
            super(videoFile, artefact, name, start, end, locationFile);
        }
    }

    private final Map<Device, Map<String, ExportFile>> deviceFiles;

    public GenetecClearanceUploadTask(ExportTaskHelper helper, Map<Device, Map<String, ExportFile>> deviceFiles) {
        super(helper, "clearance");
        this.deviceFiles = deviceFiles;
        // Every file of every device is registered here; the caller's map is kept as given rather
        // than copied.
        for (Map<String, ExportFile> files : deviceFiles.values()) {
            files.values().forEach(f -> f.addInputsTo(this));
        }
    }

    public GenetecClearanceUploadTask(ExportTaskHelper helper, Device device, String urn, ExportFile file) {
        this(helper, single(device, urn, file));
    }

    private static Map<Device, Map<String, ExportFile>> single(Device device, String urn, ExportFile file) {
        Map<Device, Map<String, ExportFile>> result = new HashMap<>();
        result.computeIfAbsent(device, d -> new HashMap<>()).put(urn, file);
        return result;
    }
}
