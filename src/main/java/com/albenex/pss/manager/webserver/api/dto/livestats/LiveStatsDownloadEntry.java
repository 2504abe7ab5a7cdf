/*
 * Per-location bucket of offload figures for the live statistics feed. The constructor fixes the
 * location, and the four counters start at zero for the caller to fill.
 */
package com.albenex.pss.manager.webserver.api.dto.livestats;

import com.albenex.pss.manager.model.AuditLocation;

import io.swagger.v3.oas.annotations.media.Schema;

public class LiveStatsDownloadEntry {
    @Schema(description = "Description of the location for this live statistics download entry.")
    public SimpleLocationAdto location;
    @Schema(description = "Number of offloads in progress at this location, including queued offloads.")
    public int downloadCount;
    @Schema(description = "Number of active offloads at this location.")
    public int activeDownloads;
    @Schema(description = "Number of bytes remaining to offload at this location.")
    public long bytesRemaining;
    @Schema(description = "Bitrate of offloads ongoing at this location measured in bits per second.")
    public long bitRate;

    /**
     * A null location becomes SimpleLocationAdto.UNKNOWN, and USB locations become
     * SimpleLocationAdto.USB, so such entries share one location object rather than getting their
     * own.
     */
    public LiveStatsDownloadEntry(AuditLocation location) {
        this.location = SimpleLocationAdto.fromAuditLocation(location);
    }
}
