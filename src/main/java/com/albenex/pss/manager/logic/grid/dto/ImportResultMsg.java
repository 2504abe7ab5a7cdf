package com.albenex.pss.manager.logic.grid.dto;

import com.albenex.pss.importer.task.DownloadPipeImportTask;
import com.albenex.pss.importer.task.ImportTaskCategory;
import com.albenex.pss.manager.logic.download.MediaFileConversionInfo;

/**
 * IMPORT_TASK_RESULT from a worker: the end of the task on its import runner of the category and
 * index; errorMessage when it failed, else conversionInfo of a PROBE task (null when the file is
 * not understood) or state of a PIPE task.
 */
public class ImportResultMsg {
    public ImportTaskCategory category;
    public int runnerIndex;
    public String errorMessage;
    public MediaFileConversionInfo conversionInfo;
    public DownloadPipeImportTask.PipeState state;

    @Override
    public String toString() {
        return "ImportResultMsg [category=" + category + ", runnerIndex=" + runnerIndex + ", errorMessage=" + errorMessage + "]";
    }
}
