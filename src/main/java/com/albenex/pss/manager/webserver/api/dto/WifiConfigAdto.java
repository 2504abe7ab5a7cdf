/*
 * Describes one Wi-Fi network entry: SSID, key, security type, a temporary flag, where the entry
 * came from, and its allowed actions. WifiType maps each security type to a Windows network name,
 * an encryption name, and whether a key is needed. equals and hashCode use only ssid, key, type
 * and temporary, so entries that differ only in source or allowedActions are equal.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.logic.audit.AuditIdentifier;
import com.albenex.pss.manager.metadata.JsonRedact;
import com.albenex.pss.util.ObjectUtil;

import java.io.Serializable;
import java.util.Objects;

public class WifiConfigAdto implements Serializable {

	private static final long serialVersionUID = -8668176803875060385L;

	public enum WifiType {
		WPA2PSK, NONE;

		/**
		 * Each switch in this enum has a case for both constants. Its default branch runs only if
		 * a new constant is added without a matching case, and it throws an Error rather than an
		 * Exception.
		 */
		public String getWindowsName() {
			switch (this) {
				case WPA2PSK:
					return "WPA2PSK";
				case NONE:
					return "open";
				default:
					throw new Error("Unknown Wifi Type");
			}
		}

		/**
		 * WPA2PSK maps to AES, and NONE maps to none.
		 */
		public String getEncryption() {
			switch (this) {
				case WPA2PSK:
					return "AES";
				case NONE:
					return "none";
				default:
					throw new Error("Unknown Wifi Type");
			}
		}

		/**
		 * Only WPA2PSK needs a key; NONE does not.
		 */
		public boolean needsKey()
		{
			switch (this) {
				case WPA2PSK:
					return true;
				case NONE:
					return false;
				default:
					throw new Error("Unknown Wifi Type");
			}
		}
	}

	public enum Source {
		PAIR, VAULT, USER
	}

    @AuditIdentifier
	public String ssid;

	@JsonRedact
	public String key;

	public WifiType type;
	public boolean temporary;
	public Source source;
	public String allowedActions;

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		// Uses instanceof rather than getClass, so a subclass instance with the same four fields
		// compares equal.
		if (!(obj instanceof WifiConfigAdto)) {
			return false;
		}
		WifiConfigAdto other = (WifiConfigAdto) obj;
		return ObjectUtil.areEqual(this.ssid, other.ssid) && ObjectUtil.areEqual(this.key, other.key) && ObjectUtil.areEqual(this.type, other.type)
				&& this.temporary == other.temporary;
	}

	/**
	 * Hashes exactly the four fields that equals compares, so entries that compare equal get the
	 * same hash.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(this.ssid, this.key, this.type, this.temporary);
	}

}
