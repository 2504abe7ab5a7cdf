/*
 * Names one camera or microphone stream selected through the API.
 */
package com.albenex.pss.manager.webserver.api.dto;

import io.swagger.v3.oas.annotations.media.Schema;

public class DeviceStreamSelectionAdto {

    @Schema(description = "Stream camera or microphone name.")
    public String name;

}
