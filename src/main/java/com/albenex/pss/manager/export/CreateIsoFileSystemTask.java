/*
 * Turns the directory made by the DVD authoring task into a DVD image with mkisofs. The structure
 * is registered as an input so it exists before this runs; a simulated run only advances progress.
 */
package com.albenex.pss.manager.export;

import java.io.File;
import java.io.IOException;

/**
 * Makes the DVD image (ISO 9660 with UDF, DVD-Video layout) of a DVD file structure (mkisofs).
 */
public class CreateIsoFileSystemTask extends ExternalToolTask {

    private final ExportTempFile fileStructure;
    private final ExportTempFile output;

    public CreateIsoFileSystemTask(ExportTaskHelper helper, ExportTempFile fileStructure) {
        super(helper);
        this.fileStructure = fileStructure;
        addInput(fileStructure);
        this.output = new ExportTempFile(this, false, "DVD image", fileStructure.getEstimatedSize(), true);
        addProgressStep("Making DVD image", 100, Math.max(10, fileStructure.getEstimatedSize() / 50_000));
    }

    public ExportTempFile getOutput() {
        return output;
    }

    @Override
    protected void doRun() throws Throwable {
        File iso = output.getTargetFile("dvd", ".iso");
        if (!helper.shouldRunTaskEvenForSimulatedRun()) {
            advanceProgress();
            return;
        }
        File dir = fileStructure.getLocalFile();
        // A missing or non-directory structure stops the task with an IOException before mkisofs
        // is started.
        if (dir == null || !dir.isDirectory()) {
            throw new IOException("DVD file structure was not made");
        }
        // Characters other than letters, digits and underscore become underscores, and the label
        // is cut to 32 characters; signature a-b gives EXPORT_a_b.
        String label = ("EXPORT_" + helper.getJob().getSignature()).replaceAll("[^A-Za-z0-9_]", "_");
        runTool("mkisofs", helper.getInitSettings().getMkisofsCommand(), "-dvd-video", "-udf", "-V",
                label.length() > 32 ? label.substring(0, 32) : label, "-o", iso.getAbsolutePath(), dir.getAbsolutePath());
        advanceProgress();
    }
}
