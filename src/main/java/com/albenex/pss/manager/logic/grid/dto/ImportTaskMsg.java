package com.albenex.pss.manager.logic.grid.dto;

import com.albenex.pss.importer.task.DownloadPipeImportTask;
import com.albenex.pss.importer.task.FileProbeDetails;
import com.albenex.pss.importer.task.ImportTaskCategory;

/**
 * START_IMPORT_TASK from the core: an import task of the job to run on the worker's import runner
 * of the category and index; a PROBE task carries probeDetails, a PIPE task pipeDetails.
 */
public class ImportTaskMsg {
    public ImportTaskCategory category;
    public int runnerIndex;
    public long jobId;
    public FileProbeDetails probeDetails;
    public DownloadPipeImportTask.PipeDetails pipeDetails;

    @Override
    public String toString() {
        return "ImportTaskMsg [category=" + category + ", runnerIndex=" + runnerIndex + ", jobId=" + jobId + "]";
    }
}
