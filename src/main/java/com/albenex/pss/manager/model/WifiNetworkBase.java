package com.albenex.pss.manager.model;

import com.albenex.pss.manager.json.WifiKeyType;
import com.albenex.pss.util.StringUtil;

import jakarta.persistence.Column;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.MappedSuperclass;
import jakarta.persistence.Transient;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;

/**
 * What every stored Wi-Fi network has: the SSID as raw bytes (SSIDs need not be UTF-8), whether
 * it is hidden, and the key. Subclasses are value objects stored in the collection tables of
 * their owners.
 */
@MappedSuperclass
public abstract class WifiNetworkBase implements Serializable {
	private static final long serialVersionUID = 1L;

	private byte[] ssid;
	private boolean hidden;
	private WifiKeyType keyType = WifiKeyType.none;
	private String keyText;

	protected WifiNetworkBase() {
	}

	protected WifiNetworkBase(WifiNetworkBase copy) {
		this.ssid = copy.ssid == null ? null : copy.ssid.clone();
		this.hidden = copy.hidden;
		this.keyType = copy.keyType;
		this.keyText = copy.keyText;
	}

	@Column(nullable = false)
	public byte[] getSsid() {
		return ssid;
	}

	public void setSsid(byte[] ssid) {
		this.ssid = ssid;
	}

	/** The SSID decoded as UTF-8, for display. */
	@Transient
	public String getSsidText() {
		return ssid == null ? null : StringUtil.fromUtf8(ssid);
	}

	public boolean isHidden() {
		return hidden;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	@Enumerated(EnumType.ORDINAL)
	public WifiKeyType getKeyType() {
		return keyType;
	}

	public void setKeyType(WifiKeyType keyType) {
		this.keyType = keyType;
	}

	/** The passphrase or password; null for open networks. */
	public String getKeyText() {
		return keyText;
	}

	public void setKeyText(String keyText) {
		this.keyText = keyText;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || obj.getClass() != getClass())
			return false;
		WifiNetworkBase that = (WifiNetworkBase) obj;
		return Arrays.equals(ssid, that.ssid) && hidden == that.hidden && keyType == that.keyType
				&& Objects.equals(keyText, that.keyText);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(ssid) * 31 + Boolean.hashCode(hidden);
	}

	/** Names the network without its key. */
	@Override
	public String toString() {
		return getSsidText() + (hidden ? " (hidden)" : "");
	}
}
