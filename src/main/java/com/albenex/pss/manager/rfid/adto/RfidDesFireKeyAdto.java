package com.albenex.pss.manager.rfid.adto;

import com.albenex.pss.manager.model.RfidTagTypeMapping;

/**
 * The DESFire key sent to a reader; copied from the stored settings, whose key is encrypted until
 * RfidLogic replaces it with the decrypted one.
 */
public class RfidDesFireKeyAdto {
	public String key;

	public RfidDesFireKeyAdto() {
	}

	public RfidDesFireKeyAdto(RfidTagTypeMapping.RfidDesFireKeySettings settings) {
		this.key = settings.key;
	}
}
