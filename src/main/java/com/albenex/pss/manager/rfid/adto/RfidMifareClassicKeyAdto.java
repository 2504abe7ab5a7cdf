package com.albenex.pss.manager.rfid.adto;

import com.albenex.pss.manager.model.RfidTagTypeMapping;

/**
 * The MIFARE Classic key sent to a reader; copied from the stored settings, whose key is
 * encrypted until RfidLogic replaces it with the decrypted one.
 */
public class RfidMifareClassicKeyAdto {
	public String tagKey;

	public RfidMifareClassicKeyAdto() {
	}

	public RfidMifareClassicKeyAdto(RfidTagTypeMapping.RfidMifareClassicKeySettings settings) {
		this.tagKey = settings.tagKey;
	}
}
