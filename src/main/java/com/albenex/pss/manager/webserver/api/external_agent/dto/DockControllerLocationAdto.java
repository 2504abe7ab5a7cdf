/*
 * Identifies a dock controller by three identifiers copied from the controller when the object is
 * built. Two locations are equal only when all three match, so they can serve as keys in sets and
 * maps.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

import com.albenex.pss.manager.logic.dockcontroller.DockControllerController;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

/**
 * A dock controller as a device location: its device id, serial number and short id.
 */
public class DockControllerLocationAdto {
	@Schema(description = "The device id of the dock controller")
	public String did;

	@Schema(description = "The serial number of the dock controller")
	public String serial;

	@Schema(description = "The short id of the dock controller")
	public String shortId;

	public DockControllerLocationAdto() {
	}

	/**
	 * The values are read once here, so a later change on the controller does not show up in this
	 * object.
	 */
	public DockControllerLocationAdto(DockControllerController dc) {
		this.did = dc.getDid();
		this.serial = dc.getSerial();
		this.shortId = dc.getShortId();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		// The getClass comparison means an instance of a subclass is never equal to a plain
		// instance, even when all the fields match.
		if (o == null || getClass() != o.getClass())
			return false;
		DockControllerLocationAdto that = (DockControllerLocationAdto) o;
		return Objects.equals(did, that.did) && Objects.equals(serial, that.serial) && Objects.equals(shortId, that.shortId);
	}

	@Override
	public int hashCode() {
		// This hashes the same three fields that equals compares, which keeps hash-based
		// collections consistent with equals.
		return Objects.hash(did, serial, shortId);
	}
}
