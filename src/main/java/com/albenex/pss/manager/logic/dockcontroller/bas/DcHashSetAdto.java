package com.albenex.pss.manager.logic.dockcontroller.bas;

/**
 * The hashes of the data a dock controller fetches for RTA mode, each naming an item that
 * /bas/data/{hash} serves; a dock controller fetches an item again only when its hash changes.
 */
public class DcHashSetAdto {
	/** SHA-256 (hex) of the device information, or null when there is none. */
	public String deviceInfo;

	/** The size of the device information in bytes. */
	public long deviceInfoSize;
}
