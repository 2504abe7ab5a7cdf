/*
 * Message holding a single primary flag for a master.
 */
package com.albenex.pss.manager.logic.grid.dto;

public class MasterPropertiesUpdateMsg {

	public boolean primary;

}
