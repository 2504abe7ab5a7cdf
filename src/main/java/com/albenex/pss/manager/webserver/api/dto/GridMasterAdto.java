/*
 * Copies a GridMaster's identity, name, primary flag and addresses into public fields for the web
 * API, adding online and read-only flags that the entity does not carry.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.GridMaster;

public class GridMasterAdto
{
	public long id;
	public String name;
	public boolean primary;
	public String wsAddress;
	public String webAddress;
	public boolean online;
	public boolean readonly;

	/**
	 * The online and readonly flags come from the caller rather than from the master.
	 */
	public GridMasterAdto(GridMaster master, boolean online, boolean readonly)
	{
		this.id = master.getId();
		this.name = master.getName();
		this.primary = master.isPrimaryNode();
		this.wsAddress = master.getWsAddress();
		this.webAddress = master.getWebAddress();
		this.online = online;
		this.readonly = readonly;
	}
}
