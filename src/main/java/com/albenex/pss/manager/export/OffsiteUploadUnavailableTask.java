package com.albenex.pss.manager.export;

/**
 * Stand-in for an upload to an offsite service whose client this server does not have: the task
 * takes part in the export's ordering and estimates, and fails the export when it runs.
 */
public abstract class OffsiteUploadUnavailableTask extends ExportTask {

    private final String service;

    protected OffsiteUploadUnavailableTask(ExportTaskHelper helper, String service) {
        super(helper);
        this.service = service;
        addProgressStep("Uploading to " + service, 100, 1000);
    }

    @Override
    protected void doRun() throws Throwable {
        if (!helper.shouldRunTaskEvenForSimulatedRun()) {
            advanceProgress();
            return;
        }
        throw new ExportException("Uploading to " + service + " is not available on this server");
    }
}
