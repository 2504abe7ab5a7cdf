/*
 * Message fields for a master conversion request: config path, master id and primary flag.
 */
package com.albenex.pss.manager.logic.grid.dto;

public class ConvertToMasterMsg {

	public String configPath;
	public long masterId;
	public boolean primary;

}
