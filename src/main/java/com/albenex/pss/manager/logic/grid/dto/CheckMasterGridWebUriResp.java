/*
 * Reply holding a result string and an integer id, both public fields set directly.
 */
package com.albenex.pss.manager.logic.grid.dto;

public class CheckMasterGridWebUriResp {

	public String result;
	public int id;

}
