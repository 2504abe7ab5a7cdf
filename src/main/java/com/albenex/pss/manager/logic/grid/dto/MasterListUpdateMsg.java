/*
 * Message holding one list of address strings in wsAddresses, null until set.
 */
package com.albenex.pss.manager.logic.grid.dto;

import java.util.List;

public class MasterListUpdateMsg {

	public List<String> wsAddresses;

}
