/*
 * Holds the complete and pending review counts for one cycle, with their sum as the total.
 */
package com.albenex.pss.manager.webserver.api.dto;

import io.swagger.v3.oas.annotations.media.Schema;

public class RecordingReviewCycleCountAdto {
    @Schema(description = "Number of complete reviews in the given cycle")
    public long complete;
    @Schema(description = "Number of pending reviews in the given cycle")
    public long pending;

    /**
     * Plain long sum; for example, 3 complete and 2 pending give 5.
     */
    public long getTotalCycleCount() {
        return complete + pending;
    }
}
