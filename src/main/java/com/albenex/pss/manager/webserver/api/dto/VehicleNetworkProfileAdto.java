/*
 * Turns a vehicle network profile model into a flat API object holding its radio and LAN settings,
 * its Wi-Fi networks and IP cameras, whether it is the default profile, and the caller's allowed
 * actions as a string. Everything is copied once in the constructor. The includePassword flag
 * picks whether the radio password is copied as stored or masked, and the same flag is passed to
 * each nested Wi-Fi network object.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.metadata.JsonRedact;
import com.albenex.pss.manager.metadata.JsonRedactionAction;
import com.albenex.pss.manager.model.VehicleNetworkProfile;
import com.albenex.pss.manager.model.VehicleNetworkProfileIpCamera;
import com.albenex.pss.manager.model.VehicleWifiNetwork;
import com.albenex.pss.manager.webserver.api.VehicleNetworkProfileAllowedActions;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class VehicleNetworkProfileAdto {

	public static String IMPORT_PURPOSE_TYPE = "vehicleNetworkProfile";

	public static enum VNWirelessRadioType {
		WIRED,
		UBIQUITI,
		GENERIC,
		MIKROTIK
	}

	public Long id;
	public String name;
	public boolean isDefault;

	public VNWirelessRadioType wirelessRadioType;
	public String wirelessRadioIPAddress;
	public String wirelessRadioUsername;
	/**
	 * Marked for JsonRedact with the ELLIPSIS action; the constructor leaves it holding the stored
	 * password, the placeholder, or null.
	 */
	@JsonRedact(action = JsonRedactionAction.ELLIPSIS)
	public String wirelessRadioPassword;

	public boolean lanDhcpEnabled;
	public String lanIPAddress;
	public String lanGateway;
	public String lanNetworkMask;

	public List<VehicleWifiNetworkAdto> networks;
	public List<VehicleNetworkProfileIpCameraAdto> ipCameras;

	public String allowedActions;
	public String _import_purpose;

	public Long copyFromId;

	/**
	 * Leaves every field at its default, so both lists stay null and all booleans false.
	 */
	protected VehicleNetworkProfileAdto() {}

	public VehicleNetworkProfileAdto(VehicleNetworkProfile vehicleNetworkProfile, VehicleNetworkProfile defaultVehicleNetworkProfile, VehicleNetworkProfileAllowedActions allowedActions, boolean includePassword) {
		this.id = vehicleNetworkProfile.getId();
		this.name = vehicleNetworkProfile.getName();
		// The result depends on ObjectUtil.areEqual, so a null default profile is handled by that
		// helper and not here.
		this.isDefault = ObjectUtil.areEqual(vehicleNetworkProfile, defaultVehicleNetworkProfile);

		this.wirelessRadioType = vehicleNetworkProfile.getWirelessRadioType();
		this.wirelessRadioIPAddress = vehicleNetworkProfile.getWirelessRadioIPAddress();
		this.wirelessRadioUsername = vehicleNetworkProfile.getWirelessRadioUsername();

		this.lanDhcpEnabled = vehicleNetworkProfile.isLanDhcpEnabled();
		this.lanIPAddress = vehicleNetworkProfile.getLanIPAddress();
		this.lanGateway = vehicleNetworkProfile.getLanGateway();
		this.lanNetworkMask = vehicleNetworkProfile.getLanNetworkMask();
		// Both allowedActions and vehicleNetworkProfile must be non-null, or this constructor
		// throws NullPointerException.
		this.allowedActions = allowedActions.asString();

		// With includePassword the stored value is copied, even null; without it a non-empty
		// password becomes the placeholder, and an empty or null one leaves the field null, so
		// callers can tell "none stored" from "stored but hidden".
		if (includePassword)
			this.wirelessRadioPassword = vehicleNetworkProfile.getWirelessRadioPassword();
		else if (!StringUtil.isEmpty(vehicleNetworkProfile.getWirelessRadioPassword()))
			this.wirelessRadioPassword = "-(noChange)-"; // Mask the stored secret.

		// Both lists are always created, so a profile with no networks or cameras still yields
		// empty lists rather than null.
		this.networks = new ArrayList<VehicleWifiNetworkAdto>();
		this.ipCameras = new ArrayList <VehicleNetworkProfileIpCameraAdto> ();

		// Entries keep the order returned by the model's getters, and neither getter may return
		// null.
		for (VehicleWifiNetwork network : vehicleNetworkProfile.getNetworks())
			this.networks.add(new VehicleWifiNetworkAdto(network, includePassword));
		for (VehicleNetworkProfileIpCamera ipCamera : vehicleNetworkProfile.getIpCameras())
			this.ipCameras.add(new VehicleNetworkProfileIpCameraAdto(ipCamera));
	}
}
