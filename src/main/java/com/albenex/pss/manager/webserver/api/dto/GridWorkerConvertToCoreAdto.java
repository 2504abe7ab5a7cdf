package com.albenex.pss.manager.webserver.api.dto;

/**
 * Web API JSON for the grid worker convert to core.
 */
public class GridWorkerConvertToCoreAdto {

    public boolean convert;
    public boolean primary;
}
