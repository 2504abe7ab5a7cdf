package com.albenex.pss.manager.export;

import java.util.ArrayList;
import java.util.List;

/**
 * Uploads the artefacts of a footage or metadata upload job to the VDS the site replicates to
 * (stand-in: see {@link OffsiteUploadUnavailableTask}). The central side takes uploads at
 * /vds/exports/upload/ only for the central export they name, but nothing on the site takes the
 * central server's export request, so the site's job never learns that export's signature.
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
