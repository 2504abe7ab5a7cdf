/*
 * Request body for a smart dock factory reset, holding a serial and an action, built from JSON by
 * valueOf.
 */
package com.albenex.pss.manager.webserver.api.dto.dockcontroller;

import com.albenex.pss.manager.metadata.MetadataGsonBuilder;

public class DockControllerSmartDockFactoryResetAdto {

    public String serial;
    public String action;

    /**
     * Builds a new Gson through MetadataGsonBuilder on every call; fields absent from the JSON
     * stay null.
     */
    public static DockControllerSmartDockFactoryResetAdto valueOf(String json) {
        return MetadataGsonBuilder.createWebApiGson(false).fromJson(json, DockControllerSmartDockFactoryResetAdto.class);
    }
}
