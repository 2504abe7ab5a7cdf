package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.logic.grid.GridWorkerState;

/**
 * Web API JSON for the grid worker status.
 */
public class GridWorkerStatusAdto {

    public GridWorkerState state;
}
