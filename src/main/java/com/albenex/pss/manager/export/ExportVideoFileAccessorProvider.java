package com.albenex.pss.manager.export;

import java.io.IOException;

/**
 * Opens {@link ExportVideoFileAccessor}s for an export's tasks.
 */
public class ExportVideoFileAccessorProvider {

    private final ExportTaskHelper helper;

    public ExportVideoFileAccessorProvider(ExportTaskHelper helper) {
        this.helper = helper;
    }

    /** An accessor the caller closes. */
    public ExportVideoFileAccessor get(ExportVideoFileSpec spec) throws IOException, InterruptedException {
        helper.checkCancelled();
        return new ExportVideoFileAccessor(helper, spec);
    }
}
