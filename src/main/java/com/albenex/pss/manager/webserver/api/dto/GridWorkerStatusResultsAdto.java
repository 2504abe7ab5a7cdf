package com.albenex.pss.manager.webserver.api.dto;

import java.util.List;

/**
 * Web API JSON for the grid worker status results.
 */
public class GridWorkerStatusResultsAdto {

    public List<GridWorkerStatusResultAdto> brokenFileSpaces;
    public GridWorkerStatusResultAdto coreWebUriResult;
    public GridWorkerStatusResultAdto workerWebUriResult;
}
