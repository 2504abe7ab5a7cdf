package com.albenex.pss.manager.logic.device;

/**
 * The identity of an SD card in an external agent device: the card registers decoded as for a
 * PSS2 device's cards, and the CMD56 health data the agent reads as well.
 */
public class SdCardId extends com.albenex.pss.manager.ssh.SdCardId {
	private final String cmd56;

	public SdCardId(String csd, String cid, String cmd56) {
		super(csd, cid);
		this.cmd56 = cmd56;
	}

	/** The CMD56 health data, or null when the agent did not read it. */
	public String getCmd56() {
		return cmd56;
	}
}
