package com.albenex.pss.manager.model;

import com.albenex.pss.manager.json.WifiSecurity;

import jakarta.persistence.Embeddable;
import jakarta.persistence.Embedded;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;

import java.util.Objects;

/**
 * A Wi-Fi network a body worn device may join, as kept in Wi-Fi profiles and in the networks of
 * users: the SSID and key, the security, the identity for PEAP networks, the signal threshold
 * and the bands the device should not use.
 */
@Embeddable
public class WifiNetwork extends WifiNetworkBase {
	private static final long serialVersionUID = 1L;

	private WifiSecurity security = WifiSecurity.open;
	private String authIdentity;
	private SignalThreshold signalThreshold = new SignalThreshold();
	private boolean ignore24xxMhz;
	private boolean ignore5xxxMhz;

	public WifiNetwork() {
	}

	public WifiNetwork(WifiNetwork copy) {
		super(copy);
		this.security = copy.security;
		this.authIdentity = copy.authIdentity;
		this.signalThreshold = copy.signalThreshold == null ? null : new SignalThreshold(copy.signalThreshold);
		this.ignore24xxMhz = copy.ignore24xxMhz;
		this.ignore5xxxMhz = copy.ignore5xxxMhz;
	}

	@Enumerated(EnumType.ORDINAL)
	public WifiSecurity getSecurity() {
		return security;
	}

	public void setSecurity(WifiSecurity security) {
		this.security = security;
	}

	/** The identity for WPA2 PEAP MSCHAPv2 networks; null for the others. */
	public String getAuthIdentity() {
		return authIdentity;
	}

	public void setAuthIdentity(String authIdentity) {
		this.authIdentity = authIdentity;
	}

	/** Never null once read: a stored network with no threshold columns gets the defaults. */
	@Embedded
	public SignalThreshold getSignalThreshold() {
		if (signalThreshold == null)
			signalThreshold = new SignalThreshold();
		return signalThreshold;
	}

	public void setSignalThreshold(SignalThreshold signalThreshold) {
		this.signalThreshold = signalThreshold;
	}

	/** True if the device must not use the 2.4 GHz band for this network. */
	public boolean getIgnore24xxMhz() {
		return ignore24xxMhz;
	}

	public void setIgnore24xxMhz(boolean ignore24xxMhz) {
		this.ignore24xxMhz = ignore24xxMhz;
	}

	/** True if the device must not use the 5 GHz band for this network. */
	public boolean getIgnore5xxxMhz() {
		return ignore5xxxMhz;
	}

	public void setIgnore5xxxMhz(boolean ignore5xxxMhz) {
		this.ignore5xxxMhz = ignore5xxxMhz;
	}

	@Override
	public boolean equals(Object obj) {
		if (!super.equals(obj))
			return false;
		WifiNetwork that = (WifiNetwork) obj;
		return security == that.security && Objects.equals(authIdentity, that.authIdentity)
				&& Objects.equals(getSignalThreshold(), that.getSignalThreshold())
				&& ignore24xxMhz == that.ignore24xxMhz && ignore5xxxMhz == that.ignore5xxxMhz;
	}

	@Override
	public int hashCode() {
		return super.hashCode() * 31 + Objects.hashCode(security);
	}

	@Override
	public String toString() {
		return super.toString() + " " + security;
	}
}
