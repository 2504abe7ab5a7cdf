/*
 * Holds a single VMEL enable flag, which is false by default. toString renders the object as JSON
 * using the web API Gson setup with a false argument.
 */
package com.albenex.pss.manager.logic.dockcontroller;

import com.albenex.pss.manager.metadata.JsonElementUtil;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;

import io.swagger.v3.oas.annotations.media.Schema;

public class DockVmelConfiguration {
    @Schema(description = "Enable VMEL protocol for SmartDock")
    private boolean enabled = false;

    /**
     * The protected constructor leaves enabled at its default of false.
     */
    protected DockVmelConfiguration() {}

    public boolean getEnabled() { return enabled; }

    @Override
    public String toString() {
        return JsonElementUtil.toString(MetadataGsonBuilder.createWebApiGson(false), this);
    }
}
