/*
 * Reply to a master conversion holding an outcome code from the nested enum, a worker id and a
 * primary flag.
 */
package com.albenex.pss.manager.logic.grid.dto;

public class ConvertToMasterRespMsg {

	public enum ConvertToMasterRespType {
		SUCCESS,
		PATH_UNREACHABLE,
		READ_FAILED,
		WRITE_FAILED,
		NO_CONFIG_FILE,
		TEST_FILE_MISMATCH
	}

	public ConvertToMasterRespType type;
	public long workerId;
	public boolean primary;

}
