package com.albenex.pss.manager.model;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import java.io.Serializable;
import java.util.Objects;

/**
 * When a docked device counts as charged enough to be taken by touching an RFID tag: when a full
 * battery is required, only once fully charged; otherwise after it has charged for at least the
 * given number of minutes (0 for at once).
 */
@Embeddable
@Access(AccessType.FIELD)
public class TouchAssignChargeCriteria implements Serializable {
	private static final long serialVersionUID = 1L;

	@Column(name = "touch_assign_full_battery_required")
	public boolean fullChargeRequired;

	@Column(name = "touch_assign_min_charge_time_minutes")
	public int minChargeTimeMins;

	public TouchAssignChargeCriteria() {
	}

	public TouchAssignChargeCriteria(boolean fullChargeRequired, int minChargeTimeMins) {
		this.fullChargeRequired = fullChargeRequired;
		this.minChargeTimeMins = minChargeTimeMins;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof TouchAssignChargeCriteria that && fullChargeRequired == that.fullChargeRequired
				&& minChargeTimeMins == that.minChargeTimeMins;
	}

	@Override
	public int hashCode() {
		return Objects.hash(fullChargeRequired, minChargeTimeMins);
	}

	@Override
	public String toString() {
		return fullChargeRequired ? "full battery" : (minChargeTimeMins + " min charge");
	}
}
