package com.albenex.pss.manager.logic.device.pss2;

import com.albenex.pss.manager.json.DeviceCapability;
import com.albenex.pss.manager.json.Pss2DeviceCapability;
import com.albenex.pss.manager.logic.device.BaseAgentDeviceCapabilities;
import com.albenex.pss.manager.logic.device.DeviceCapabilities;
import com.albenex.pss.manager.model.AuditDeviceType;
import com.albenex.pss.manager.model.DeviceProfileFamily;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCapability;
import com.albenex.pss.manager.webserver.api.external_agent.dto.PssHardwareAdto;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Capabilities of a PSS2-family recorder: its hardware revision (which gives the family and the
 * DeviceType), the capability list it reports over the SSH session (Pss2DeviceCapability), and,
 * when it is connected through an external agent, the agent's capabilities and the device
 * capabilities the agent reports.
 */
public class Pss2DeviceCapabilities extends BaseAgentDeviceCapabilities {
	private final String hardwareRevision;
	private final Set<Pss2DeviceCapability> pss2Capabilities;
	private final EnumSet<DeviceCapability> deviceCapabilities;

	/** From the capability list the device sends over its SSH session. */
	public Pss2DeviceCapabilities(String hardwareRevision, Pss2DeviceCapability[] capabilities, ExternalAgentCapability[] agentCapabilities) {
		super(agentCapabilities);
		this.hardwareRevision = hardwareRevision;
		this.pss2Capabilities = toSet(capabilities);
		this.deviceCapabilities = EnumSet.noneOf(DeviceCapability.class);
	}

	/** For a PSS2 connected through an external agent. */
	public Pss2DeviceCapabilities(PssHardwareAdto hardware, EnumSet<DeviceCapability> deviceCapabilities,
			ExternalAgentCapability[] agentCapabilities, BooleanSupplier lockChecker) {
		super(agentCapabilities, lockChecker);
		this.hardwareRevision = hardware == null ? null : hardware.hardwareRevision;
		this.pss2Capabilities = EnumSet.noneOf(Pss2DeviceCapability.class);
		this.deviceCapabilities = deviceCapabilities == null ? EnumSet.noneOf(DeviceCapability.class) : EnumSet.copyOf(deviceCapabilities);
	}

	private static Set<Pss2DeviceCapability> toSet(Pss2DeviceCapability[] caps) {
		EnumSet<Pss2DeviceCapability> s = EnumSet.noneOf(Pss2DeviceCapability.class);
		if (caps != null) {
			Arrays.stream(caps).filter(c -> c != null).forEach(s::add);
		}
		return s;
	}

	/** Whether the capabilities are those of a VREC. */
	public static boolean isVrec(DeviceCapabilities caps) {
		return caps instanceof Pss2DeviceCapabilities p && p.getDeviceType() == DeviceType.VREC;
	}

	public DeviceType getDeviceType() {
		return DeviceType.forHwRevision(hardwareRevision);
	}

	public String getHardwareRevision() {
		return hardwareRevision;
	}

	public boolean has(Pss2DeviceCapability cap) {
		return pss2Capabilities.contains(cap);
	}

	@Override
	public DeviceProfileFamily getFamily() {
		return AuditDeviceType.fromHwRev(hardwareRevision, null).getDeviceFamily();
	}

	@Override
	public boolean hasWifi() {
		return has(Pss2DeviceCapability.wifi);
	}

	@Override
	public boolean hasCapability(DeviceCapability cap) {
		return DeviceCapability.hasCapability(deviceCapabilities, cap);
	}

	@Override
	public boolean supportRatf() {
		return hasCapability(DeviceCapability.ratf);
	}

	@Override
	public boolean supportStateCapture() {
		return hasCapability(DeviceCapability.stateCapture);
	}

	@Override
	public String toString() {
		return "PSS2 " + hardwareRevision + " " + pss2Capabilities;
	}
}
