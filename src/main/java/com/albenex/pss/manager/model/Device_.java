/*
 * Gives typed and string handles for the persistent attributes of the Device entity, for use in
 * JPA criteria queries. Under @StaticMetamodel the persistence provider fills each volatile static
 * attribute field when the persistence unit starts, so the fields are null until then and must not
 * be read earlier. The string constants carry the same attribute names for APIs that take a path
 * name. Each value has to match the entity's property name exactly, and a mismatch only shows up
 * when a query is built.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity_;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.webserver.api.dto.GeoFixEntryAdto;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.time.Instant;
import java.util.Date;

@StaticMetamodel(Device.class)
public abstract class Device_ extends SerializableHibernateEntity_ {
	/**
	 * Each field's second type parameter is the Java type of the attribute, so a criteria
	 * comparison against it must use that type, for example a String for shortId.
	 */
	public static volatile SingularAttribute<Device, String> shortId;
	public static volatile SingularAttribute<Device, PssUserOrGroup> assignedDefaultOwner;
	public static volatile SingularAttribute<Device, GeoFixEntryAdto> geoFix;
	public static volatile SingularAttribute<Device, PssUserOrGroup> userAffinity;
	public static volatile SingularAttribute<Device, String> notes;
	public static volatile SingularAttribute<Device, ApiKey> apiKey;
	public static volatile SingularAttribute<Device, Date> preAssignTime;
	public static volatile SingularAttribute<Device, WifiProfile> assignedWifiProfile;
	/**
	 * Time attributes are split between Instant, as here and for userAffinityStartTime, and
	 * java.util.Date, as for preAssignTime and lastSeenTime, so a query bound must use the type
	 * its own field declares.
	 */
	public static volatile SingularAttribute<Device, Instant> vehicleConfigChangedTime;
	public static volatile SingularAttribute<Device, DeviceProfile> assignedDeviceProfile;
	public static volatile SingularAttribute<Device, Instant> userAffinityStartTime;
	/**
	 * Boolean-valued attributes are declared with the Boolean wrapper because generic type
	 * parameters cannot be primitives.
	 */
	public static volatile SingularAttribute<Device, Boolean> touchAssignEnabled;
	public static volatile SingularAttribute<Device, DeviceImage> firmwareAutoUpgradeTarget;
	/**
	 * randomId is Integer for the same reason, whatever type the entity's own field uses.
	 */
	public static volatile SingularAttribute<Device, Integer> randomId;
	public static volatile SingularAttribute<Device, Boolean> firmwareAutoUpgradeEnabled;
	public static volatile SingularAttribute<Device, Integer> vehicleConfigChangeSequenceNumber;
	public static volatile SingularAttribute<Device, String> accessControlKeyFingerprint;
	public static volatile SingularAttribute<Device, Date> serviceRequiredStatusChangedTime;
	public static volatile SingularAttribute<Device, String> firmwareVersion;
	public static volatile SingularAttribute<Device, Date> deletedTime;
	/**
	 * class_ is the provider's EntityType describing Device as a whole, and like the attribute
	 * fields it is assigned at startup.
	 */
	public static volatile EntityType<Device> class_;
	public static volatile SingularAttribute<Device, Boolean> serviceRequired;
	public static volatile SingularAttribute<Device, DeviceSelfDiagnosedErrors> selfDiagnosedErrors;
	public static volatile SingularAttribute<Device, PssUserOrGroup> preAssignOperator;
	public static volatile SingularAttribute<Device, AuditDeviceType> deviceType;
	public static volatile SingularAttribute<Device, DeviceConnectedState> connectedState;
	public static volatile SingularAttribute<Device, Date> lastSeenTime;
	public static volatile SingularAttribute<Device, String> serialNumber;
	public static volatile SingularAttribute<Device, String> hwRev;
	public static volatile SingularAttribute<Device, Boolean> hasOperatorPairingMutex;
	public static volatile SingularAttribute<Device, String> longId;
	public static volatile SingularAttribute<Device, StaticIpAddressConfig> staticIpAddressConfig;
	public static volatile SingularAttribute<Device, DeviceAssignmentMode> preAssignAssignmentMode;
	public static volatile SingularAttribute<Device, Date> notesChangedTime;
	/**
	 * deleted and deletedTime are separate attributes, so a filter on one does not constrain the
	 * other.
	 */
	public static volatile SingularAttribute<Device, DeviceDeleted> deleted;
	public static volatile SingularAttribute<Device, WifiProfile> preAssignWifiProfile;
	public static volatile SingularAttribute<Device, String> accessControlKeyDescription;
	public static volatile SingularAttribute<Device, DeviceAssignmentState> assignmentState;
	public static volatile SingularAttribute<Device, Date> firstSeenTime;
	public static volatile SingularAttribute<Device, String> sshUser;
	public static volatile SingularAttribute<Device, VehicleNetworkProfile> assignedVehicleNetworkProfile;
	public static volatile SingularAttribute<Device, AuditLocation> location;
	public static volatile SingularAttribute<Device, Date> forceUnassignTime;
	public static volatile SingularAttribute<Device, PssUserOrGroup> assignedOperator;
	/**
	 * These identifier values, with eSimEid below, are plain String attributes, so a query matches
	 * them by string comparison.
	 */
	public static volatile SingularAttribute<Device, String> iccid;
	public static volatile SingularAttribute<Device, String> imei1;
	public static volatile SingularAttribute<Device, String> imei2;
	public static volatile SingularAttribute<Device, String> eSimEid;
	public static volatile SingularAttribute<Device, DeviceGroup> deviceGroup;

	/**
	 * The name constants mirror the attribute fields above, largely in the same order. They are
	 * compile-time constants, so unlike the attribute fields they can be used in annotations and
	 * switch labels.
	 */
	public static final String SHORT_ID = "shortId";
	public static final String ASSIGNED_DEFAULT_OWNER = "assignedDefaultOwner";
	public static final String GEO_FIX = "geoFix";
	public static final String USER_AFFINITY = "userAffinity";
	public static final String NOTES = "notes";
	public static final String API_KEY = "apiKey";
	public static final String PRE_ASSIGN_TIME = "preAssignTime";
	public static final String ASSIGNED_WIFI_PROFILE = "assignedWifiProfile";
	public static final String VEHICLE_CONFIG_CHANGED_TIME = "vehicleConfigChangedTime";
	public static final String ASSIGNED_DEVICE_PROFILE = "assignedDeviceProfile";
	public static final String USER_AFFINITY_START_TIME = "userAffinityStartTime";
	public static final String TOUCH_ASSIGN_ENABLED = "touchAssignEnabled";
	public static final String FIRMWARE_AUTO_UPGRADE_TARGET = "firmwareAutoUpgradeTarget";
	public static final String RANDOM_ID = "randomId";
	public static final String FIRMWARE_AUTO_UPGRADE_ENABLED = "firmwareAutoUpgradeEnabled";
	public static final String VEHICLE_CONFIG_CHANGE_SEQUENCE_NUMBER = "vehicleConfigChangeSequenceNumber";
	public static final String ACCESS_CONTROL_KEY_FINGERPRINT = "accessControlKeyFingerprint";
	public static final String SERVICE_REQUIRED_STATUS_CHANGED_TIME = "serviceRequiredStatusChangedTime";
	public static final String FIRMWARE_VERSION = "firmwareVersion";
	public static final String DELETED_TIME = "deletedTime";
	public static final String SERVICE_REQUIRED = "serviceRequired";
	public static final String SELF_DIAGNOSED_ERRORS = "selfDiagnosedErrors";
	public static final String PRE_ASSIGN_OPERATOR = "preAssignOperator";
	public static final String DEVICE_TYPE = "deviceType";
	public static final String CONNECTED_STATE = "connectedState";
	public static final String LAST_SEEN_TIME = "lastSeenTime";
	public static final String SERIAL_NUMBER = "serialNumber";
	public static final String HW_REV = "hwRev";
	public static final String HAS_OPERATOR_PAIRING_MUTEX = "hasOperatorPairingMutex";
	public static final String LONG_ID = "longId";
	/**
	 * SILO is the one name constant with no matching typed attribute in this class, so criteria
	 * code here can reach that attribute only through this string.
	 */
	public static final String SILO = "silo";
	public static final String STATIC_IP_ADDRESS_CONFIG = "staticIpAddressConfig";
	public static final String PRE_ASSIGN_ASSIGNMENT_MODE = "preAssignAssignmentMode";
	public static final String NOTES_CHANGED_TIME = "notesChangedTime";
	public static final String DELETED = "deleted";
	public static final String PRE_ASSIGN_WIFI_PROFILE = "preAssignWifiProfile";
	public static final String ACCESS_CONTROL_KEY_DESCRIPTION = "accessControlKeyDescription";
	public static final String ASSIGNMENT_STATE = "assignmentState";
	public static final String FIRST_SEEN_TIME = "firstSeenTime";
	public static final String SSH_USER = "sshUser";
	public static final String ASSIGNED_VEHICLE_NETWORK_PROFILE = "assignedVehicleNetworkProfile";
	public static final String LOCATION = "location";
	public static final String FORCE_UNASSIGN_TIME = "forceUnassignTime";
	public static final String ASSIGNED_OPERATOR = "assignedOperator";
	public static final String ICCID = "iccid";
	public static final String IMEI1 = "imei1";
	public static final String IMEI2 = "imei2";
	/**
	 * The value keeps the lowercase leading e of the property name eSimEid. Property names are
	 * case-sensitive, so changing the case would break path lookups.
	 */
	public static final String ESIM_EID = "eSimEid";
	public static final String DEVICE_GROUP = "deviceGroup";
}
