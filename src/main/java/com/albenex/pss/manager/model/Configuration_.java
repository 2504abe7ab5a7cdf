/*
 * Static JPA metamodel for the Configuration entity, giving typed attribute handles and matching
 * attribute-name constants for criteria queries. The SingularAttribute fields start out null and
 * are filled in by the persistence provider when the persistence unit is initialised, so they can
 * only be dereferenced after that point, while the String constants are usable at any time. It
 * extends the metamodel of SerializableHibernateEntity, so attributes inherited from that base
 * class are reached through SerializableHibernateEntity_ rather than here. Most attributes are
 * String hashes, alongside a few Integer and Long sequence and version counters and one
 * CvmReplicationConfiguration-valued attribute.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity_;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(Configuration.class)
public abstract class Configuration_ extends SerializableHibernateEntity_{

	/**
	 * The fields are volatile because the provider writes them on its initialisation thread while
	 * query code on other threads reads them later. Each field name must equal the corresponding
	 * Configuration property name for the provider to bind it.
	 */
	public static volatile SingularAttribute<Configuration, String> footageDeletionPolicyHash;
	public static volatile SingularAttribute<Configuration, String> cvmLicencesHash;
	public static volatile SingularAttribute<Configuration, String> exportsDeletionPolicyHash;
	public static volatile SingularAttribute<Configuration, String> agencyId;
	public static volatile SingularAttribute<Configuration, String> roleConfigurationHash;
	/**
	 * This is the only Integer-typed attribute, so criteria comparisons against it need Integer
	 * operands rather than Long.
	 */
	public static volatile SingularAttribute<Configuration, Integer> lastReceivedVehicleConfigSeqNo;
	/**
	 * The Long counters here and below are compared with Long values in criteria expressions,
	 * unlike the String hash attributes.
	 */
	public static volatile SingularAttribute<Configuration, Long> lastUserVersionNumber;
	public static volatile SingularAttribute<Configuration, Long> lastOfficerPreferencesVersionNumber;
	public static volatile SingularAttribute<Configuration, String> incidentsDeletionPolicyHash;
	public static volatile SingularAttribute<Configuration, String> estateAuthConfigurationHash;
	public static volatile SingularAttribute<Configuration, String> centralBasestationId;
	public static volatile SingularAttribute<Configuration, String> mobileAppConfigPolicyHash;
	public static volatile SingularAttribute<Configuration, String> localSchemaFingerprint;
	public static volatile SingularAttribute<Configuration, String> deviceImagesHash;
	public static volatile SingularAttribute<Configuration, String> reportsDeletionPolicyHash;
	public static volatile SingularAttribute<Configuration, String> importProfilesHash;
	/**
	 * The provider sets this to the EntityType for Configuration, which can be used to build roots
	 * or look up attributes dynamically.
	 */
	public static volatile EntityType<Configuration> class_;
	public static volatile SingularAttribute<Configuration, String> keyConfigurationHash;
	public static volatile SingularAttribute<Configuration, String> vehicleNetworkProfilesHash;
	public static volatile SingularAttribute<Configuration, String> wifiProfilesHash;
	public static volatile SingularAttribute<Configuration, Long> lastUserPairingVersionNumber;
	public static volatile SingularAttribute<Configuration, String> exportProfilesHash;
	public static volatile SingularAttribute<Configuration, String> customFieldsHash;
	public static volatile SingularAttribute<Configuration, String> autoIncidentCreationHash;
	public static volatile SingularAttribute<Configuration, String> localPermissionsHash;
	public static volatile SingularAttribute<Configuration, String> passwordComplexityHash;
	public static volatile SingularAttribute<Configuration, String> cvmLicenceValidationHash;
	public static volatile SingularAttribute<Configuration, String> deviceProfilesHash;
	public static volatile SingularAttribute<Configuration, String> auditLogsDeletionPolicyHash;
	public static volatile SingularAttribute<Configuration, String> playbackReasonPolicyHash;
	public static volatile SingularAttribute<Configuration, String> cvmReplicationConfigurationHash;
	/**
	 * Unlike the other attributes this one is typed by the CvmReplicationConfiguration value
	 * itself, not a String hash, so criteria paths on it yield that type.
	 */
	public static volatile SingularAttribute<Configuration, CvmReplicationConfiguration> cvmReplicationConfiguration;
	public static volatile SingularAttribute<Configuration, String> apnsHash;

	/**
	 * Each constant holds exactly the name of its attribute field, so string-based query APIs and
	 * the typed attributes above refer to the same property. Renaming a Configuration property
	 * means changing both the field and its constant together.
	 */
	public static final String FOOTAGE_DELETION_POLICY_HASH = "footageDeletionPolicyHash";
	public static final String CVM_LICENCES_HASH = "cvmLicencesHash";
	public static final String EXPORTS_DELETION_POLICY_HASH = "exportsDeletionPolicyHash";
	public static final String AGENCY_ID = "agencyId";
	public static final String ROLE_CONFIGURATION_HASH = "roleConfigurationHash";
	public static final String LAST_RECEIVED_VEHICLE_CONFIG_SEQ_NO = "lastReceivedVehicleConfigSeqNo";
	public static final String LAST_USER_VERSION_NUMBER = "lastUserVersionNumber";
	public static final String INCIDENTS_DELETION_POLICY_HASH = "incidentsDeletionPolicyHash";
	public static final String ESTATE_AUTH_CONFIGURATION_HASH = "estateAuthConfigurationHash";
	public static final String CENTRAL_BASESTATION_ID = "centralBasestationId";
	public static final String MOBILE_APP_CONFIG_POLICY_HASH = "mobileAppConfigPolicyHash";
	public static final String LOCAL_SCHEMA_FINGERPRINT = "localSchemaFingerprint";
	public static final String DEVICE_IMAGES_HASH = "deviceImagesHash";
	public static final String REPORTS_DELETION_POLICY_HASH = "reportsDeletionPolicyHash";
	public static final String IMPORT_PROFILES_HASH = "importProfilesHash";
	public static final String KEY_CONFIGURATION_HASH = "keyConfigurationHash";
	public static final String VEHICLE_NETWORK_PROFILES_HASH = "vehicleNetworkProfilesHash";
	public static final String WIFI_PROFILES_HASH = "wifiProfilesHash";
	public static final String LAST_USER_PAIRING_VERSION_NUMBER = "lastUserPairingVersionNumber";
	public static final String EXPORT_PROFILES_HASH = "exportProfilesHash";
	public static final String CUSTOM_FIELDS_HASH = "customFieldsHash";
	public static final String AUTO_INCIDENT_CREATION_HASH = "autoIncidentCreationHash";
	public static final String LOCAL_PERMISSIONS_HASH = "localPermissionsHash";
	public static final String PASSWORD_COMPLEXITY_HASH = "passwordComplexityHash";
	public static final String CVM_LICENCE_VALIDATION_HASH = "cvmLicenceValidationHash";
	public static final String DEVICE_PROFILES_HASH = "deviceProfilesHash";
	public static final String AUDIT_LOGS_DELETION_POLICY_HASH = "auditLogsDeletionPolicyHash";
	public static final String PLAYBACK_REASON_POLICY_HASH = "playbackReasonPolicyHash";
	public static final String CVM_REPLICATION_CONFIGURATION_HASH = "cvmReplicationConfigurationHash";
	/**
	 * This constant names the CvmReplicationConfiguration value, whereas the one before it names
	 * the separate String hash attribute, so the two are not interchangeable.
	 */
	public static final String CVM_REPLICATION_CONFIGURATION = "cvmReplicationConfiguration";
	public static final String APNS_HASH = "apnsHash";

}
