package com.albenex.pss.manager.webserver.api.dto;

/**
 * Web API JSON for the grid new worker.
 */
public class GridNewWorkerAdto {

    public boolean coreRequiresRestart;
    public String configureCommand;
}
