/*
 * Describes a grid master's status and the viewer's permissions for the web API; the only factory
 * builds the disconnected form.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.logic.grid.GridMasterState;
import com.albenex.pss.manager.model.GridMaster;

public class GridMasterStatusAdto
{
	public Long id;
	public String name;
	public GridMasterState state;
	public boolean primary;
	public String wsAddress;
	public String webAddress;
	public boolean canViewConfig;
	public boolean canDelete;

	/**
	 * Builds the status for a master with no live connection, so state is always OFFLINE; canView
	 * becomes canViewConfig and canEdit becomes canDelete.
	 */
	public static GridMasterStatusAdto createDisconnected(GridMaster gridMaster, boolean canView, boolean canEdit)
	{
		GridMasterStatusAdto adto = new GridMasterStatusAdto();
		adto.id = gridMaster.getId();
		adto.name = gridMaster.getName();
		adto.wsAddress = gridMaster.getWsAddress();
		adto.webAddress = gridMaster.getWebAddress();
		adto.primary = gridMaster.isPrimaryNode();
		adto.state = GridMasterState.OFFLINE;
		adto.canViewConfig = canView;
		adto.canDelete = canEdit;

		return adto;
	}
}
