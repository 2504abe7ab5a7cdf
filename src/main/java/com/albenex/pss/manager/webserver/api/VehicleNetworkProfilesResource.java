/*
 * REST resource for vehicle network profiles that reads, lists, creates, updates, soft-deletes and
 * exports them as JSON downloads. Create and update both run updateFromDto, which validates the
 * DTO, keeps stored passwords and Wi-Fi keys sent as empty or as "-(noChange)-", syncs IP cameras
 * and rebuilds the Wi-Fi network list. After that, setDefaultProfileIfRequired runs, the change is
 * audited, and a configuration-change notification is registered to fire only on commit. Reads use
 * a read-only context, while writes open an outer context and must call commit for their changes
 * and notifications to take effect.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditLogger;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.clientserver.ConfigChangeInfo;
import com.albenex.pss.manager.json.WifiKey;
import com.albenex.pss.manager.json.WifiKeyType;
import com.albenex.pss.manager.logic.device.VehicleNetworkProfileIpCamerasUtil;
import com.albenex.pss.manager.logic.device.WiFiProfileUtility;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.AuditDeviceType;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.VehicleNetworkProfile;
import com.albenex.pss.manager.model.VehicleNetworkProfileIpCamera;
import com.albenex.pss.manager.model.VehicleWifiNetwork;
import com.albenex.pss.manager.model.WifiNetworkBase;
import com.albenex.pss.manager.util.Ipv4Util;
import com.albenex.pss.manager.webserver.api.dto.VehicleNetworkProfileAdto;
import com.albenex.pss.manager.webserver.api.dto.VehicleNetworkProfileIpCameraAdto;
import com.albenex.pss.manager.webserver.api.dto.VehicleWifiNetworkAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;
import com.google.gson.Gson;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.stereotype.Controller;

@Controller
@PssPermissionRequired(PssPermission.VEHICLE_NETWORK_PROFILES_VIEW)
public class VehicleNetworkProfilesResource extends PssSubResource {
	/**
	 * Shared Gson instance. It snapshots a profile before an update through a JSON round trip and
	 * also serializes exported profiles.
	 */
	private static final Gson gson = MetadataGsonBuilder.createSimpleGson();
	
	private final static Integer IP_CAMERA_MIN_ORDINAL_NUMBER = 1;
	private final static Integer IP_CAMERA_MAX_ORDINAL_NUMBER = 4;
	/**
	 * M500E devices accept only ordinals 1 and 2, while every other device type accepts 1 to 4.
	 */
	private final static Integer IP_CAMERA_MAX_ORDINAL_NUMBER_M500E = 2;
	
	private final AuditLogger auditLogger;
	
	public VehicleNetworkProfilesResource(PssResourceContext resourceContext, AuditLogger auditLogger) {
		super(resourceContext);
		this.auditLogger = auditLogger;
	}
	
	/**
	 * Builds an unsaved profile with preset radio and LAN defaults as a starting point for a new
	 * profile. Nothing is persisted, and null is passed as the default profile.
	 */
	@Path("/template")
	@GET
	public VehicleNetworkProfileAdto getTemplateProfile() {
		VehicleNetworkProfile profile = VehicleNetworkProfile.create();
		profile.setLanDhcpEnabled(true);
		profile.setWirelessRadioType(VehicleNetworkProfileAdto.VNWirelessRadioType.MIKROTIK);
		profile.setWirelessRadioIPAddress("10.1.0.1");
		profile.setWirelessRadioUsername("admin");
		profile.setWirelessRadioPassword("CHANGE_ME");
		return new VehicleNetworkProfileAdto(profile, null, getAllowedActions(), false);
	}
	
	@Path("/{profileId:\\d+}")
	@GET
	public VehicleNetworkProfileAdto getProfile(@PathParam("profileId") long profileId) {
		try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
			VehicleNetworkProfile profile = getVehicleNetworkProfileIfExists(profileId, ctxt);
			return new VehicleNetworkProfileAdto(profile, getLogic().getDefaultVehicleNetworkProfile(), getAllowedActions(), false);
		}
	}
    
    /**
     * A profile that is absent or flagged deleted produces the same notFound error, so deleted
     * profiles can't be read, edited, copied or exported by id.
     */
    private VehicleNetworkProfile getVehicleNetworkProfileIfExists(long profileId, PssHibernateThreadContext ctxt) {
        VehicleNetworkProfile profile = ctxt.db.vehicleNetworkProfiles.get(profileId);
        if (profile == null || profile.isDeleted()) {
        	throw notFound();
        }
        return profile;
    }
	
	@Path("/{profileId:\\d+}")
	@PUT
	@PssPermissionRequired(PssPermission.VEHICLE_NETWORK_PROFILES_EDIT)
	public VehicleNetworkProfileAdto updateProfile(@PathParam("profileId") long profileId, VehicleNetworkProfileAdto profileAdto) {
		if (profileAdto == null) {
			throw badRequest("No vehicle network profile data sent");
		}
		try (PssHibernateThreadContext ctxt = getLogic().getOuterContext(true)) {
            VehicleNetworkProfile profile = getVehicleNetworkProfileIfExists(profileId, ctxt);
            // The JSON round trip gives an independent copy of the pre-update state. Without it,
            // auditDifference would compare the entity with itself after updateFromDto has mutated
            // it.
            VehicleNetworkProfile copyProfile = gson.fromJson(gson.toJson(profile), VehicleNetworkProfile.class);
			updateFromDto(profile, profileAdto);
			// Runs after updateFromDto so the default is assigned to the already-updated profile.
			setDefaultProfileIfRequired(profile, profileAdto);
			getLogic().auditLogic().auditDifference(copyProfile, profile, getAuditSession(), AuditEntry.EventType.VEHICLE_NETWORK_PROFILE_UPDATED);
			// Registered with onCommit so listeners hear about the change only once it is
			// committed. A request that throws before commit sends nothing.
			ctxt.onCommit(() -> fireConfigurationChanged(profile));
			ctxt.commit();
			return new VehicleNetworkProfileAdto(profile, getLogic().getDefaultVehicleNetworkProfile(), getAllowedActions(), false);
		}
	}
	
	@Path("/{profileId:\\d+}")
	@DELETE
	@PssPermissionRequired(PssPermission.VEHICLE_NETWORK_PROFILES_EDIT)
	public void deleteProfile(@PathParam("profileId") long profileId) {
		Logic logic = getLogic();
        try (PssHibernateThreadContext ctxt = logic.getOuterContext(true)) {
            VehicleNetworkProfile profile = getVehicleNetworkProfileIfExists(profileId, ctxt);
            // The current default profile can never be deleted, whether or not any devices use it.
            if (ObjectUtil.areEqual(profile, logic.getDefaultVehicleNetworkProfile())) {
                throw new PssWebApplicationException("settingsVehicleNetworkProfileCantDeleteDefaultError");
            }

            // Collects the short ids of at most five visible vehicle devices assigned to this
            // profile. Any match blocks deletion, and the limit keeps the listed ids in the error
            // message short.
            List<String> assignedDevices = logic.deviceLogic().getAllDevices().stream()
                .filter(d -> d.isVisible() && d.isVehicle() && profile.equals(d.getAssignedVehicleNetworkProfile()))
                .limit(5)
                .map(dc -> dc.getShortId())
                .collect(Collectors.toList());
            if (assignedDevices.size() > 0) {
                throw new PssWebApplicationException("settingsVehicleNetworkProfileCantDeleteInUseError", StringUtil.cList(assignedDevices));
            }
            
	        // Deletion only stamps a deletion time on the profile rather than removing it.
	        // getVehicleNetworkProfileIfExists then treats the profile as missing once isDeleted
	        // reports it.
	        profile.setDeletionTimeStamp(new Date());
	        
            auditLogger.log(new AuditEntryBuilder().withAuditSession(getAuditSession()), AuditTemplateType.VEHICLE_NETWORK_PROFILE_DELETED, profile.getName());

            ctxt.onCommit(() -> fireConfigurationChanged(profile));
            ctxt.commit();
        }
	}
	
	@POST
	@PssPermissionRequired(PssPermission.VEHICLE_NETWORK_PROFILES_EDIT)
	public VehicleNetworkProfileAdto createProfile(VehicleNetworkProfileAdto profileAdto) {
		if (profileAdto == null) {
			throw badRequest("No vehicle network profile data sent");
		}
		try (PssHibernateThreadContext ctxt = getLogic().getOuterContext(true)) {
			// updateFromDto runs on the fresh entity before save. Its duplicate-name check
			// compares against this profile's id, so any stored profile with the same name rejects
			// the create.
			VehicleNetworkProfile profile = VehicleNetworkProfile.create();
			updateFromDto(profile, profileAdto);
			getLogic().auditLogic().auditDifference(null, profile, getAuditSession(), AuditEntry.EventType.VEHICLE_NETWORK_PROFILE_CREATED);
	        ctxt.db.vehicleNetworkProfiles.save(profile);
			// Runs after save, so a default assignment points at the persisted profile.
			// fireConfigurationChanged also needs its id, because Map.of rejects a null key.
			setDefaultProfileIfRequired(profile, profileAdto);
			ctxt.onCommit(() -> fireConfigurationChanged(profile));
			ctxt.commit();
			return new VehicleNetworkProfileAdto(profile, getLogic().getDefaultVehicleNetworkProfile(), getAllowedActions(), false);
		}
	}
	
	@GET
	public List<VehicleNetworkProfileAdto> getProfileList() {
		try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
			VehicleNetworkProfile defaultProfile = getLogic().getDefaultVehicleNetworkProfile();
			return ctxt.db.vehicleNetworkProfiles.getProfiles()
					.stream()
					.map(p -> new VehicleNetworkProfileAdto(p, defaultProfile, getAllowedActions(), false))
					.collect(Collectors.toList());
		}
	}
	
    /**
     * Streams one profile as a JSON file named "vehicle-network-profile-<safe
     * name>-HHmmss-ddMMyyyy.json". The id and allowedActions are cleared and _import_purpose is
     * set, so the file carries only profile content marked for import.
     */
    @POST
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Path("export")
    @PssPermissionRequired(PssPermission.VEHICLE_NETWORK_PROFILE_EXPORT)
    public Response export(@FormParam("name") String name, @FormParam("id") Long id) {
        DateFormat dateFormat = new SimpleDateFormat("HHmmss-ddMMyyyy");
        Date date = new Date();
        VehicleNetworkProfileAdto adto = null;
        VehicleNetworkProfile profile = null;
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            profile = getVehicleNetworkProfileIfExists(id, ctxt);
	        adto = new VehicleNetworkProfileAdto(profile, getLogic().getDefaultVehicleNetworkProfile(), getAllowedActions(), true);
            adto.id = null;
            adto.allowedActions = null;
            adto._import_purpose = VehicleNetworkProfileAdto.IMPORT_PURPOSE_TYPE;
        }
        String fileName = "vehicle-network-profile-" + StringUtil.toSafeFileName(name) + "-" +  dateFormat.format(date) + ".json";
        return createFileDownloadResponseWithAuditTemplateAndParams(
            StringUtil.toUtf8(gson.toJson(adto)), 
            fileName, 
            AuditTemplateType.VEHICLE_NETWORK_PROFILE_EXPORTED, 
            name,
            fileName
        );
    }
	
	/**
	 * Validates and copies the DTO onto the entity, throwing before any later step on the first
	 * bad field. The duplicate-name lookup uses its own read-only context. The name is replaced
	 * only when it is non-null. Choosing DHCP blanks all static LAN fields, while static LAN
	 * requires all three addresses to be valid IPv4.
	 */
	private void updateFromDto(VehicleNetworkProfile profile, VehicleNetworkProfileAdto adto) {
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            VehicleNetworkProfile duplicateNameProfile = ctxt.db.vehicleNetworkProfiles.findByName(adto.name);
            if (duplicateNameProfile != null && !duplicateNameProfile.getId().equals(profile.getId())) {
                throw new PssWebApplicationException("vehicleNetworkProfileErrorDuplicateName");
            }
        }
		
		if (adto.wirelessRadioType == null) {
			throw badRequest("wirelessRadioType");
		}
		if (!Ipv4Util.isIPv4Address(adto.wirelessRadioIPAddress)) {
			throw badRequest("wirelessRadioIPAddress");
		}
		if (adto.name != null) {
			profile.setName(adto.name);
		}
		profile.setWirelessRadioType(adto.wirelessRadioType);
		profile.setWirelessRadioIPAddress(adto.wirelessRadioIPAddress);
		profile.setWirelessRadioUsername(adto.wirelessRadioUsername);
		profile.setLanDhcpEnabled(adto.lanDhcpEnabled);
		if (adto.lanDhcpEnabled) {
			profile.setLanIPAddress("");
			profile.setLanGateway("");
			profile.setLanNetworkMask("");
		}
		else {
			if (!Ipv4Util.isIPv4Address(adto.lanIPAddress)) {
				throw badRequest("lanIPAddress");
			}
			if (!Ipv4Util.isIPv4Address(adto.lanNetworkMask)) {
				throw badRequest("lanNetworkMask");
			}
			if (!Ipv4Util.isIPv4Address(adto.lanGateway)) {
				throw badRequest("lanGateway");
			}
			profile.setLanIPAddress(adto.lanIPAddress);
			profile.setLanGateway(adto.lanGateway);
			profile.setLanNetworkMask(adto.lanNetworkMask);
		}
		
		// When copying from another profile, that profile's radio password is inherited only if no
		// new password was sent and the radio type and username match the source. Changing either
		// of them means a password must be supplied.
		if (adto.copyFromId != null) {
            try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
                VehicleNetworkProfile vnpCopy = getVehicleNetworkProfileIfExists(adto.copyFromId, ctxt);
                if ((StringUtil.isEmpty(adto.wirelessRadioPassword) || "-(noChange)-".equals(adto.wirelessRadioPassword)) &&
                        adto.wirelessRadioType == vnpCopy.getWirelessRadioType() && 
                        StringUtil.areEqual(adto.wirelessRadioUsername, vnpCopy.getWirelessRadioUsername())) {
                    adto.wirelessRadioPassword = vnpCopy.getWirelessRadioPassword();
                }
            }
		}
		
		// The "-(noChange)-" marker keeps the stored password. Any other value, including an empty
		// one that was not filled in by the copy step above, overwrites it.
		if (!"-(noChange)-".equals(adto.wirelessRadioPassword)) {
			profile.setWirelessRadioPassword(adto.wirelessRadioPassword);
		}
		
		// Camera validation happens before the sync, so one invalid camera rejects the request
		// before the existing camera list is touched.
		updateIpCameras(profile.getIpCameras(), adto.ipCameras);
		
		if (adto.copyFromId != null) {
            try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
                // Both lists are passed as new ArrayLists, so copyWiFiNetworks cannot change
                // either list itself. It receives the same network DTO objects that the rebuild
                // below reads.
                List<WifiNetworkBase> wifiNetworksCopy = new ArrayList<>(getVehicleNetworkProfileIfExists(adto.copyFromId, ctxt).getNetworks());
                WiFiProfileUtility.copyWiFiNetworks(new ArrayList<>(adto.networks), wifiNetworksCopy);
            }
		}
		
		// The network list is rebuilt entirely from the DTO. The current networks are used only to
		// resolve keys that were left unchanged.
		List<VehicleWifiNetwork> wifiNetworks = getNetworkListFromNetworkAdtoList(adto.networks, profile.getNetworks());
		profile.setNetworks(wifiNetworks);
	}
	
	/**
	 * Assigns the default when the DTO asks for it, or re-assigns it when this profile already is
	 * the default. Sending isDefault false for the current default therefore never clears it.
	 */
	private void setDefaultProfileIfRequired(VehicleNetworkProfile profile, VehicleNetworkProfileAdto profileAdto) {
		if (profileAdto.isDefault || ObjectUtil.areEqual(profile, getLogic().getDefaultVehicleNetworkProfile())) {
			getLogic().setDefaultVehicleNetworkProfile(profile, getAuditSession());
		}
	}
	
    /**
     * A null camera list removes every existing camera. Otherwise each entry must pass the
     * ordinal, IPv4, username and port checks before
     * VehicleNetworkProfileIpCamerasUtil.syncIpCameras reconciles the lists.
     */
    private void updateIpCameras(List<VehicleNetworkProfileIpCamera> existingIpCameras, List<VehicleNetworkProfileIpCameraAdto> newIpCamerasAdtos) {
        if (newIpCamerasAdtos == null) {
            existingIpCameras.clear();
            return;
        }
        List<VehicleNetworkProfileIpCamera> incomingIpCameras = new ArrayList<>();
        for (VehicleNetworkProfileIpCameraAdto ipCameraAdto: newIpCamerasAdtos) {
            if (!isValidIpCameraOrdinalNumber(ipCameraAdto.ordinalNumber, ipCameraAdto.deviceType)) {
                throw badRequest("invalidOrdinalNumber");
            }
            if (!Ipv4Util.isIPv4Address(ipCameraAdto.address)) {
                throw badRequest("invalidIpAddress");
            }
            if (StringUtil.isEmpty(ipCameraAdto.userName)) {
                throw badRequest("invalidUsername");
            }
            if (!isValidStreamPort(ipCameraAdto.streamPort)) {
                throw badRequest("invalidStreamPort");
            }
            VehicleNetworkProfileIpCamera ipCamera = VehicleNetworkProfileIpCamerasUtil.getIpCameraFromAdto(ipCameraAdto);
            incomingIpCameras.add(ipCamera);
        }
        VehicleNetworkProfileIpCamerasUtil.syncIpCameras(existingIpCameras, incomingIpCameras);
    }
    
    /**
     * Examples: ordinal 3 on an M500E exceeds its maximum of 2 and fails. Ordinal 4 on any other
     * type passes. Null or 0 fails for every type.
     */
    private boolean isValidIpCameraOrdinalNumber(Integer cameraOrdinalNumber, AuditDeviceType deviceType) {
        if (cameraOrdinalNumber == null || cameraOrdinalNumber < IP_CAMERA_MIN_ORDINAL_NUMBER) {
            return false;
        }
        int maxOrdinal = deviceType == AuditDeviceType.M500E ? IP_CAMERA_MAX_ORDINAL_NUMBER_M500E : IP_CAMERA_MAX_ORDINAL_NUMBER;
        return cameraOrdinalNumber <= maxOrdinal;
    }
    
    /**
     * Accepts the full unsigned 16-bit range, including 0. Null fails.
     */
    private boolean isValidStreamPort(Integer streamPort) {
        return streamPort != null && streamPort >= 0 && streamPort <= 65535;
    }
	
    /**
     * A null DTO list returns an empty list, which leaves the profile with no networks. The lookup
     * map is keyed by the UTF-8-decoded SSID, and Collectors.toMap throws IllegalStateException if
     * two current networks decode to the same SSID.
     */
    static List<VehicleWifiNetwork> getNetworkListFromNetworkAdtoList(
        List<? extends VehicleWifiNetworkAdto> networkAdtoList,
        List<VehicleWifiNetwork> currentNetworks
    ) {
		List<VehicleWifiNetwork> networkList = new ArrayList<>();
		if (networkAdtoList == null) {
			return networkList;
		}
        Map<String, String> ssidToKeyMap = currentNetworks
            .stream()
            .collect(Collectors.toMap(n -> StringUtil.fromUtf8(n.getSsid()), WifiNetworkBase::getKeyText));
		for (VehicleWifiNetworkAdto networkAdto : networkAdtoList) {
            String ssid = networkAdto.ssid;
            // An empty or "-(noChange)-" key reuses the stored key for the same SSID. For example,
            // an existing SSID "depot" sent with "-(noChange)-" keeps its saved key. An SSID with
            // no stored key keeps the submitted text, which then goes through validatePassword.
            if (StringUtil.isEmpty(networkAdto.keyText) || "-(noChange)-".equals(networkAdto.keyText)) {
                String keyText = ssidToKeyMap.get(ssid);
                if (keyText != null) {
                    networkAdto.keyText = keyText;
                }
            }
			if (networkAdto.getSsidBytes() == null || networkAdto.keyText == null) {
				throw new WebApplicationException(Response.Status.BAD_REQUEST);
			}
			VehicleWifiNetwork network = new VehicleWifiNetwork();
			network.setSsid(networkAdto.getSsidBytes());
			// The key is trimmed before validation, so surrounding spaces neither count toward nor
			// break the password check.
			String keyText = StringUtil.trimToEmpty(networkAdto.keyText);
            if (!WifiKey.validatePassword(keyText)) {
                throw new WebApplicationException(Response.Status.BAD_REQUEST);
            }
			network.setKeyText(keyText);
			// The key type is always stored as none, whatever the DTO sent.
			network.setKeyType(WifiKeyType.none);
			network.setHidden(networkAdto.isHidden);
			networkList.add(network);
		}
		return networkList;
	}
	
	/**
	 * Notifies listeners that only this one profile changed. It runs from onCommit callbacks,
	 * after the profile has been saved.
	 */
	private void fireConfigurationChanged(VehicleNetworkProfile vnp) {
		ConfigChangeInfo changes = new ConfigChangeInfo();
		changes.vehicleNetworkProfilesUpdated = true;
		changes.updatedVehicleNetworkProfiles = Map.of(vnp.getId(), vnp);
		getLogic().fireConfigurationChanged(changes);
	}
	
	private VehicleNetworkProfileAllowedActions getAllowedActions() {
		return new VehicleNetworkProfileAllowedActions(getVisit());
	}
}
