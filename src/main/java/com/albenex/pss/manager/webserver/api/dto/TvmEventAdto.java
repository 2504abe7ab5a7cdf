package com.albenex.pss.manager.webserver.api.dto;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Web API JSON for an event shown on a TV wall monitor, sent in the TVM event feed.
 */
@Schema(description = "An event shown on a TV wall monitor.")
public class TvmEventAdto {

    @Schema(description = "Unique identifier of the event.")
    public Long id;

    @Schema(description = "Time of the event, in milliseconds since the epoch.")
    public Long time;

    @Schema(description = "Kind of event.")
    public String type;

    @Schema(description = "Identifier of the device the event concerns, if any.")
    public String deviceId;

    @Schema(description = "Display name of the device the event concerns, if any.")
    public String deviceName;

    @Schema(description = "Text describing the event.")
    public String message;
}
