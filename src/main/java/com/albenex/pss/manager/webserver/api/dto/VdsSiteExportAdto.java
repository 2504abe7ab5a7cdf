package com.albenex.pss.manager.webserver.api.dto;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Web API JSON for footage exported to a remote site: sent in the site-export feed and, keyed by
 * video file id, with the video files whose footage is being exported.
 */
@Schema(description = "Footage exported to a remote site.")
public class VdsSiteExportAdto {

    @Schema(description = "Unique identifier of the export.")
    public Long id;

    @Schema(description = "Identifier of the site account the footage is exported to.")
    public Long siteAccountId;

    @Schema(description = "Name of the site the footage is exported to.")
    public String siteName;

    @Schema(description = "Identifier of the exported video file.")
    public Long videoFileId;

    @Schema(description = "State of the export.")
    public String state;

    @Schema(description = "Percentage of the footage transferred so far.")
    public Integer progress;

    @Schema(description = "Reason the export failed, if it did.")
    public String errorMessage;

    @Schema(description = "Time the export was requested, in milliseconds since the epoch.")
    public Long createdTime;
}
