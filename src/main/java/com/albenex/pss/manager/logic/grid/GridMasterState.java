/*
 * States a grid core can report; GridCoreLogic itself assigns only INITIALISING, STANDBY and
 * ACTIVE.
 */
package com.albenex.pss.manager.logic.grid;

public enum GridMasterState {
	ACTIVE,
	STANDBY,
	OFFLINE,
	WRONG_VERSION,
	NOT_MASTER,
	NOT_LICENSED,
	INITIALISING;
}
