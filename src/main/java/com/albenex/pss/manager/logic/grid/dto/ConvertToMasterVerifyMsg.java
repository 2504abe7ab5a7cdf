/*
 * Verification message holding a primary flag, a config path and a random sequence string.
 */
package com.albenex.pss.manager.logic.grid.dto;

public class ConvertToMasterVerifyMsg {

	public boolean primary;
	public String configPath;
	public String randomSequence;

}
