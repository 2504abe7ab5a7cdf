package com.albenex.pss.manager.logic.device;

import java.util.List;
import java.util.Objects;

/**
 * What a firmware image must support to be installed on a device: the device's hardware revision,
 * or one of the extra hardware revisions its current image supports.
 */
public class DeviceImageHwRequirements {
	private final String hardwareRevision;
	private final List<String> upgradeExtraHwRevs;

	public DeviceImageHwRequirements(String hardwareRevision, List<String> upgradeExtraHwRevs) {
		this.hardwareRevision = hardwareRevision;
		this.upgradeExtraHwRevs = upgradeExtraHwRevs == null ? List.of() : List.copyOf(upgradeExtraHwRevs);
	}

	public String getHardwareRevision() {
		return hardwareRevision;
	}

	public List<String> getUpgradeExtraHwRevs() {
		return upgradeExtraHwRevs;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof DeviceImageHwRequirements))
			return false;
		DeviceImageHwRequirements that = (DeviceImageHwRequirements) o;
		return Objects.equals(hardwareRevision, that.hardwareRevision) && upgradeExtraHwRevs.equals(that.upgradeExtraHwRevs);
	}

	@Override
	public int hashCode() {
		return Objects.hash(hardwareRevision, upgradeExtraHwRevs);
	}

	@Override
	public String toString() {
		return hardwareRevision + (upgradeExtraHwRevs.isEmpty() ? "" : " " + upgradeExtraHwRevs);
	}
}
