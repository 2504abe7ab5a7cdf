package com.albenex.pss.manager.export;

import java.util.ArrayList;
import java.util.List;

/**
 * Uploads the artefacts of a footage or metadata upload job to the VDS the site replicates to
 * (stand-in: see {@link OffsiteUploadUnavailableTask}; the site has no VDS upload client here).
 * A job re-queued for upload passes no artefacts.
 */
public class VdsUploadArtefactsTask extends OffsiteUploadUnavailableTask {

    private final List<ExportTempFile> artefacts;

    public VdsUploadArtefactsTask(ExportTaskHelper helper, List<ExportTempFile> artefacts) {
        super(helper, "the VDS");
        this.artefacts = artefacts == null ? List.of() : new ArrayList<>(artefacts);
        this.artefacts.forEach(this::addInput);
    }
}
