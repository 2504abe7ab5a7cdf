/*
 * Drives a GPIO-type sensor from the network policy instead of a pin. It starts LOW and registers
 * itself as a policy listener once a manager is set. On each policy change it reads the current
 * VDS policy and sets HIGH when at base, LOW otherwise. Wifi changes are ignored.
 */
package com.albenex.pss.ivr.gpio;

import com.albenex.pss.ivr.IvrPlatformConfigDto;
import com.albenex.pss.ivr.network.NetworkPolicyManager;
import com.albenex.pss.manager.logic.ivr.IvrBehaviourConfigDto;

import java.util.concurrent.ScheduledExecutorService;

public class AtBaseSensor extends BaseLocalSensor implements NetworkPolicyManager.PolicyListener {

	private NetworkPolicyManager networkPolicyManager;

	public AtBaseSensor(ScheduledExecutorService executor, String name, String displayName, boolean activeWhenHigh) {
		super(executor, name, displayName, activeWhenHigh);
		setGpioLevel(GpioLevel.LOW);
	}

	/**
	 * policyChange reads from the manager stored here, so the field is set before this object is
	 * registered as a listener.
	 */
	public void setNetworkPolicyManager(NetworkPolicyManager networkPolicyManager) {
		this.networkPolicyManager = networkPolicyManager;
		this.networkPolicyManager.addListener(this);
	}

	@Override
	public IvrPlatformConfigDto.SensorType getType() {
		return IvrPlatformConfigDto.SensorType.GPIO;
	}

	@Override
	public void wifiChanged(String ssid) {
		// we don't care
	}

	@Override
	public void policyChange() {
		IvrBehaviourConfigDto.VdsPolicyDto networkPolicy = networkPolicyManager.getVdsPolicy();
		// setGpioLevel schedules listener events only when the level differs, so repeated policy
		// changes with the same at-base flag notify nobody.
		if (networkPolicy.atBase) {
			setGpioLevel(GpioLevel.HIGH);
		} else {
			setGpioLevel(GpioLevel.LOW);
		}
	}

}
