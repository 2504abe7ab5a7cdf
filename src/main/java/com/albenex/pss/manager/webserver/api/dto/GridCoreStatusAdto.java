package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.logic.grid.GridMasterState;

/**
 * Web API JSON for the grid core status.
 */
public class GridCoreStatusAdto {

    public GridMasterState state;
}
