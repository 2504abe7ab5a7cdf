/*
 * Resolves a device id into the device record and audit location that go with a certificate signed
 * for it. A device controller is looked up first. A dock controller is tried only when no device
 * controller exists and the caller allows docks; in that case the device is null and the location
 * is the dock's last known one. An unknown id raises a GeneralSecurityException rather than
 * returning null.
 */
package com.albenex.pss.manager.logic.certificates.signing;

import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.logic.dockcontroller.DockControllerController;
import com.albenex.pss.manager.model.AuditLocation;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.Logic;

import java.security.GeneralSecurityException;

public class DeviceCertificateSigningInfoProvider {

	private final Logic logic;
	
	public DeviceCertificateSigningInfoProvider(Logic logic) {
		this.logic = logic;
	}
	
	public DeviceCertificateSigningInfo get(final String deviceId, final boolean allowDocks) throws GeneralSecurityException{
		Device device;
		AuditLocation auditLocation;
		DeviceController dc = logic.deviceLogic().findDeviceController(deviceId);
		if(dc == null) {
			if(!allowDocks) {
				throw getUnknownDeviceException(deviceId); 	
			}
			DockControllerController dockController = logic.dockControllerLogic().findDockController(deviceId);
			if (dockController == null) {
				throw getUnknownDeviceException(deviceId); 	
			}
			device = null;
			auditLocation = dockController.getLastKnownLocation();
		}else {
			device = dc.getDevice();
			auditLocation = dc.getAuditLocation();
		}
		return new DeviceCertificateSigningInfo(device, auditLocation);
	}

	/**
	 * Both failed-lookup paths share this, so the message is the same whichever lookup found
	 * nothing.
	 */
	private GeneralSecurityException getUnknownDeviceException(String deviceId) {
		return new GeneralSecurityException("Cannot sign certificate for unknown device " + deviceId);
	}
		
	
	public static record DeviceCertificateSigningInfo(Device device, AuditLocation auditLocation) {

	}
}
