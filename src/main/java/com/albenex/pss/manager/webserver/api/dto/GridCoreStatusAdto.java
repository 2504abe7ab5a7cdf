package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.logic.grid.GridMasterState;
import com.albenex.pss.manager.model.GridCore;

/**
 * Web API JSON for the grid core status: the core's record and its state as seen by the active
 * core.
 */
public class GridCoreStatusAdto {

    public Long id;
    public String name;
    public GridMasterState state;
    public boolean primary;
    public String wsAddress;
    public String webAddress;
    public boolean canViewConfig;
    public boolean canDelete;

    /** The status of a core that is not connected: always OFFLINE. */
    public static GridCoreStatusAdto createDisconnected(GridCore core, boolean canView, boolean canEdit) {
        GridCoreStatusAdto adto = new GridCoreStatusAdto();
        adto.id = core.getId();
        adto.name = core.getName();
        adto.wsAddress = core.getWsAddress();
        adto.webAddress = core.getWebAddress();
        adto.primary = core.isPrimaryNode();
        adto.state = GridMasterState.OFFLINE;
        adto.canViewConfig = canView;
        adto.canDelete = canEdit;
        return adto;
    }
}
