package com.albenex.pss.manager.model;

import java.io.Serializable;

import com.albenex.pss.manager.rfid.RfidMode;
import com.albenex.pss.manager.rfid.RfidTagType;

import lombok.EqualsAndHashCode;

/**
 * How one RFID tag type is read (part of RfidSettings). The tag keys are held encrypted with the server's key
 * encryptor; RfidLogic decrypts them before sending them to a reader. The key holders carry only the key (the
 * fields the callers use).
 */
@EqualsAndHashCode
public class RfidTagTypeMapping implements Serializable {
	private static final long serialVersionUID = 1L;

	public RfidTagType rfidTagType;
	public RfidMode rfidTagMode;
	public RfidMifareClassicKeySettings rfidMifareClassicKeySettings;
	public RfidDesFireKeySettings rfidDesFireKeySettings;
	public boolean postProcessingEnabled;
	public String postProcessingScript;

	@EqualsAndHashCode
	public static class RfidMifareClassicKeySettings implements Serializable {
		private static final long serialVersionUID = 1L;
		/** encrypted */
		public String tagKey;
	}

	@EqualsAndHashCode
	public static class RfidDesFireKeySettings implements Serializable {
		private static final long serialVersionUID = 1L;
		/** encrypted */
		public String key;
	}
}
