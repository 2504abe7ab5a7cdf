/*
 * Copies one IP camera entry of a vehicle network profile into public fields for the API. The
 * copied fields include the address, credentials and stream settings.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.AuditDeviceType;
import com.albenex.pss.manager.model.VehicleNetworkProfileIpCamera;

public class VehicleNetworkProfileIpCameraAdto {
	public Integer ordinalNumber;
	public AuditDeviceType deviceType;
	public String address;
	public String userName;
	public String password;
	public Integer streamPort;
	public String streamUri;

	/**
	 * The camera must not be null. Its password is copied as-is, with no placeholder, unlike the
	 * site account object.
	 */
	public VehicleNetworkProfileIpCameraAdto(VehicleNetworkProfileIpCamera ipCamera) {
		this.ordinalNumber = ipCamera.getOrdinalNumber();
		this.deviceType = ipCamera.getDeviceType();
		this.address = ipCamera.getIpAddress();
		this.userName = ipCamera.getUsername();
		this.password = ipCamera.getPassword();
		this.streamPort = ipCamera.getStreamPort();
		this.streamUri = ipCamera.getStreamUri();
	}
}
