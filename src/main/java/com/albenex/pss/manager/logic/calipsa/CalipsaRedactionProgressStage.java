/*
 * Converts a stage's own 0-100 progress into a position inside the fixed band its phase gives that
 * stage: QUEUED_FOR_ANALYSIS covers 50 to 55, and RENDERING_VIDEO covers 5 to 33. The switch must
 * name every constant, so a new stage also needs a band.
 */
package com.albenex.pss.manager.logic.calipsa;

public enum CalipsaRedactionProgressStage {
    // redaction stages map onto 0-100% of the redaction progress,
    // rendering stages map onto 0-100% of the rendering progress
    CREATE_COMPOSITION, COMPOSITION_DOWNLOAD_PIPE, QUEUED_FOR_ANALYSIS, REDACTION_PROCESSING,
    REDACTION_POST_PROCESSING, QUEUED_FOR_RENDERING,
    RENDERING_VIDEO, DOWNLOADING_RENDERED_VIDEO, DOWNLOADED_RENDERED_PIPE;

    public int getOverallProgress(int stageProgress) {
        return switch (this) {
            case CREATE_COMPOSITION -> getNewProgressValue(stageProgress, 0, 25);
            case COMPOSITION_DOWNLOAD_PIPE -> getNewProgressValue(stageProgress, 25, 50);
            case QUEUED_FOR_ANALYSIS -> getNewProgressValue(stageProgress, 50, 55);
            case REDACTION_PROCESSING -> getNewProgressValue(stageProgress, 55, 90);
            case REDACTION_POST_PROCESSING -> getNewProgressValue(stageProgress, 90, 100);
            case QUEUED_FOR_RENDERING -> getNewProgressValue(stageProgress, 0, 5);
            case RENDERING_VIDEO -> getNewProgressValue(stageProgress, 5, 33);
            case DOWNLOADING_RENDERED_VIDEO -> getNewProgressValue(stageProgress, 33, 66);
            case DOWNLOADED_RENDERED_PIPE -> getNewProgressValue(stageProgress, 66, 100);
        };
    }

    private int getNewProgressValue(int oldValue, int newMin, int newMax) {
        // Linear scaling with integer division rounding down. For example, REDACTION_PROCESSING at
        // 50 gives 50*35/100 = 17, plus 55 = 72. Input outside 0-100 is not clamped, so
        // CREATE_COMPOSITION at 120 gives 30.
        return (oldValue * (newMax - newMin) / 100) + newMin;
    }

}
