package com.albenex.pss.manager.export;

import com.albenex.pss.manager.logic.vds.VdsClient;
import com.albenex.pss.manager.model.vds.VdsResponse;
import com.albenex.pss.manager.model.vds.VdsSiteExport;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Uploads the artefacts of a footage or metadata upload job to the central server this site is
 * connected to, for the central export the job was made for (the job carries that export's
 * signature): each file goes to /vds/exports/upload/. The job's second run (UPLOADING, when it is
 * re-queued for upload and passes no artefacts) tells the central server the upload is complete,
 * so it post-processes the files.
 */
public class VdsUploadArtefactsTask extends ExportTask {

    private final List<ExportTempFile> artefacts;

    public VdsUploadArtefactsTask(ExportTaskHelper helper, List<ExportTempFile> artefacts) {
        super(helper);
        this.artefacts = artefacts == null ? List.of() : new ArrayList<>(artefacts);
        this.artefacts.forEach(this::addInput);
        addProgressStep("Uploading to the central server", 100, 1000);
    }

    @Override
    protected void doRun() throws Throwable {
        if (!helper.shouldRunTaskEvenForSimulatedRun()) {
            advanceProgress();
            return;
        }
        VdsClient client = helper.getLogic().getVdsClient();
        String signature = helper.getJob().getSignature();
        for (ExportTempFile artefact : artefacts) {
            File file = artefact.getLocalFile();
            File[] parts = file.isDirectory() ? file.listFiles() : new File[] {file};
            for (File part : parts == null ? new File[0] : parts) {
                check(client.uploadExportFile(signature, part), "Uploading " + part.getName());
            }
        }
        if (artefacts.isEmpty()) {
            check(client.reportExportState(signature, VdsSiteExport.VdsSiteExportState.COMPLETE, null), "Completing the upload");
        }
        advanceProgress();
    }

    private static void check(VdsResponse response, String what) throws ExportException {
        if (!response.isOk()) {
            throw new ExportException(what + " to the central server failed: " + response.getStatusMessage());
        }
    }
}
