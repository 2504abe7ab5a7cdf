package com.albenex.pss.manager.logic.device;

/**
 * What a range of MAC addresses identifies.
 */
public enum MacAddressRangeType {
	BLUETOOTH
}
