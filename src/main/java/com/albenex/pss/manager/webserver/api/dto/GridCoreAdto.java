/*
 * Copies a grid core record into public fields for the web API and adds online and readOnly, which
 * the caller works out and passes in. The empty constructor leaves every field at its default.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.GridCore;

/**
 * Web API JSON for the configuration of one core of the grid.
 */
public class GridCoreAdto {

    public Long id;
    public String name;
    public boolean primary;
    public String wsAddress;
    public String webAddress;
    public boolean online;
    public boolean readOnly;

    public GridCoreAdto() {
    }

    public GridCoreAdto(GridCore core, boolean online, boolean readOnly) {
        this.id = core.getId();
        this.name = core.getName();
        this.primary = core.isPrimaryNode();
        this.wsAddress = core.getWsAddress();
        this.webAddress = core.getWebAddress();
        this.online = online;
        this.readOnly = readOnly;
    }
}
