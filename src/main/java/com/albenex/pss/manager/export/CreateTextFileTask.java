package com.albenex.pss.manager.export;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * A task that writes a small text file (metadata, sidecar, location track ...) for later tasks to
 * copy to the export.
 */
public abstract class CreateTextFileTask extends ExportTask {

    private final ExportTempFile output;
    private final String extension;

    protected CreateTextFileTask(ExportTaskHelper helper, String description, String extension) {
        super(helper);
        this.extension = extension;
        this.output = new ExportTempFile(this, false, description, 16 * 1024, true);
        addProgressStep(description, 100, 200);
    }

    public ExportTempFile getOutput() {
        return output;
    }

    /** The text to write. */
    protected abstract String createContent() throws Exception;

    @Override
    protected void doRun() throws Throwable {
        File file = output.getTargetFile("meta", extension);
        Files.writeString(file.toPath(), createContent(), StandardCharsets.UTF_8);
        advanceProgress();
    }
}
