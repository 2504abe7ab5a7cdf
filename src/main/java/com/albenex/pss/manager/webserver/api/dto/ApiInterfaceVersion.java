/*
 * Lists the feature names the API reports as supported. toString prints them after the class name,
 * e.g. "ApiInterfaceVersion features=[clock_sync, timezone, ...]".
 */
package com.albenex.pss.manager.webserver.api.dto;

import java.util.Arrays;

public class ApiInterfaceVersion {

    public String features[] = {
        "clock_sync",
        "timezone",
        "unconfigured_state",
        "error_state",
        "wss_pss2",
        "multi_file_asset",
        "rta",
        "firmware_resume",
        "selective_streams"
    };

    @Override
    public String toString() {
        return String.format( "%s features=%s", this.getClass().getSimpleName(), Arrays.toString( this.features ) );
    }
}
