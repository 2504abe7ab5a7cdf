package com.albenex.pss.manager.rfid.adto;

import com.albenex.pss.manager.rfid.RfidMode;
import com.albenex.pss.manager.rfid.RfidTagType;

/**
 * How an RFID reader reads one tag type: the read mode, the key for MIFARE Classic or DESFire
 * tags, and a script run on what is read.
 */
public class RfidTagTypeMappingAdto {
	public RfidTagType rfidTagType;
	public RfidMode rfidTagMode;
	public RfidMifareClassicKeyAdto rfidMifareClassicKey;
	public RfidDesFireKeyAdto rfidDesFireKey;
	public String postProcessingScript;
}
