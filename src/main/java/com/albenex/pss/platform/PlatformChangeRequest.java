package com.albenex.pss.platform;

import com.albenex.pss.platform.changes.PlatformChange;

import java.io.Serializable;
import java.time.Instant;
import java.time.temporal.TemporalAmount;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * An unsigned platform change request: a description, who issued it, when it expires, the serial
 * number of the device it is for (null for any), and the changes to apply in order. It is signed
 * into a PlatformChangeRequestEnvelope before it is sent or written out.
 */
public class PlatformChangeRequest implements Serializable {
	private static final long serialVersionUID = 1L;

	public final String description;
	public final String issuer;
	public final Date created;
	/** When the request stops being accepted; null for no expiry or for an expiry set at signing. */
	public Date expires;
	/** Seconds from signing to expiry, set by setSigningTimeExpiry; null when the expiry is fixed. */
	public Long signingTimeExpirySeconds;
	public final String targetDeviceSerialNumber;
	public final List<PlatformChange> changes = new ArrayList<>();

	/**
	 * @param expireAfter time from now until the request expires, or null for none
	 */
	public PlatformChangeRequest(String description, String issuer, TemporalAmount expireAfter, String targetDeviceSerialNumber) {
		this.description = description;
		this.issuer = issuer;
		Instant now = Instant.now();
		this.created = Date.from(now);
		this.expires = expireAfter == null ? null : Date.from(now.plus(expireAfter));
		this.targetDeviceSerialNumber = targetDeviceSerialNumber;
	}

	public void add(PlatformChange change) {
		changes.add(change);
	}

	/**
	 * Measures the expiry from signing time instead of creation: the fixed expiry is dropped and
	 * the given amount is kept for whoever signs the request.
	 */
	public void setSigningTimeExpiry(TemporalAmount expireAfterSigning) {
		Instant now = Instant.now();
		this.signingTimeExpirySeconds = Long.valueOf(now.plus(expireAfterSigning).getEpochSecond() - now.getEpochSecond());
		this.expires = null;
	}
}
