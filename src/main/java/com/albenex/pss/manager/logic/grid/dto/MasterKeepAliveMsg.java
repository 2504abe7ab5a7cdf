/*
 * Keep-alive message holding a single long field, rvnAllocateNumberBase.
 */
package com.albenex.pss.manager.logic.grid.dto;

public class MasterKeepAliveMsg {

	public long rvnAllocateNumberBase;

}
