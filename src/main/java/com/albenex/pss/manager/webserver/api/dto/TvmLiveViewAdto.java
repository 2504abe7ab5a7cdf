package com.albenex.pss.manager.webserver.api.dto;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Web API JSON for the stream controls of a TV wall panel that shows a device's live view. A
 * client sends it to switch the panel's controls; walls send it back for each panel.
 */
@Schema(description = "Stream controls of a live view on a TV wall panel.")
public class TvmLiveViewAdto {

    @Schema(description = "Identifier of the device shown.")
    public String deviceId;

    @Schema(description = "Video channel (camera) shown; null for the device's default.")
    public String videoChannel;

    @Schema(description = "Whether the device's audio is played.")
    public Boolean audioEnabled;
}
