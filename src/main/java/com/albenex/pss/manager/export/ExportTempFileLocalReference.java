package com.albenex.pss.manager.export;

import java.io.File;

/**
 * The local file of an export temp file once made, kept by tasks that need only the file and not
 * the producing task.
 */
public class ExportTempFileLocalReference {

    private final ExportTempFile tempFile;

    ExportTempFileLocalReference(ExportTempFile tempFile) {
        this.tempFile = tempFile;
    }

    /** the local file; null until the producing task has made it */
    public File getLocalFile() {
        return tempFile.getLocalFile();
    }

    public String getDescription() {
        return tempFile.getDescription();
    }

    @Override
    public String toString() {
        return "ExportTempFileLocalReference{" + tempFile + "}";
    }
}
