/*
 * Persists a device profile for one device family, holding its settings as a JSON string. A parsed
 * form of that string is cached in a transient field. The setters keep the string and the cache
 * consistent, so changes should go through setConfiguration, setParsedConfiguration or
 * updateConfiguration. Static factories build family-specific defaults. clone and
 * incrementGlobalVersion together produce a copy that saves as a new, separately identified
 * profile.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity;
import com.albenex.pss.database.hibernate.UuidUserType;
import com.albenex.pss.manager.logic.audit.AuditField;
import com.albenex.pss.manager.logic.audit.AuditIdentifier;
import com.albenex.pss.manager.model.deviceprofile.DeviceProfileConfiguration;
import com.albenex.pss.manager.model.deviceprofile.PssxDeviceProfileConfiguration;
import com.albenex.pss.manager.model.deviceprofile.VTDeviceProfileConfiguration;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Transient;
import jakarta.validation.constraints.NotNull;

import java.sql.Types;
import java.util.Date;
import java.util.UUID;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.annotations.Type;

@Entity
public class DeviceProfile extends SerializableHibernateEntity implements Cloneable
{
	private static final long serialVersionUID = 1L;
	public static final int MAX_ALARM_WHILE_RECORDING_SECS = 7200;
	public static final int DEFAULT_PRERECORD_SECS = 30;
	public static final int DEFAULT_POSTRECORD_SECS = 30;

	@AuditIdentifier
	private String name;
	private DeviceProfileFamily family;
	private Date deletionTimeStamp;
	@AuditField(ignore = true)
	private UUID uuid;
	private int priority;
	private int globalVersion;
	
	@AuditField(asJSON = true)
	private String configuration = "{}";
	@AuditField(ignore = true)
	private transient DeviceProfileConfiguration parsedConfiguration;

	/**
	 * Whether FIPS compliance is enabled.
	 */
	private Boolean fipsCompliant;


	public void setConfiguration(String configuration)
	{
		// Dropping the cache forces the next getParsedConfiguration to reparse the new string;
		// without this it would return the object for the old JSON.
		parsedConfiguration = null;
		this.configuration = configuration;
	}

	public void setParsedConfiguration(DeviceProfileConfiguration configuration)
	{
		parsedConfiguration = configuration;
		// Serializes immediately so the persisted string matches the object. Mutating the returned
		// object later without calling this again leaves the string stale.
		this.configuration = configuration.toJsonString();
	}

	@JdbcTypeCode(Types.CLOB)
	public String getConfiguration()
	{
		return configuration;
	}

	@Transient
	public PssxDeviceProfileConfiguration getPssxConfigOrDefault()
	{
		return getParsedConfiguration().getPssxConfigurationOrDefault(family);
	}

	@Transient
	public VTDeviceProfileConfiguration getVTConfiguration()
	{
		return getParsedConfiguration().getVtConfigurationOrDefault();
	}

	@Transient
	public DeviceProfileConfiguration getParsedConfiguration()
	{
		if (parsedConfiguration == null)
		{
			parsedConfiguration = DeviceProfileConfiguration.fromString(configuration);
		}
		return parsedConfiguration;
	}

	/**
	 * Callers should use this rather than mutating getParsedConfiguration() directly. The updater
	 * edits the cached object in place, and the final setParsedConfiguration re-serializes it into
	 * the persisted string.
	 */
	public void updateConfiguration(DeviceProfileConfigurationUpdater updater)
	{
		DeviceProfileConfiguration configuration = getParsedConfiguration();

		updater.update(configuration);

		setParsedConfiguration(configuration);
	}

	/**
	 * The copy drops the cached parsedConfiguration and parses its own from the string. The id and uuid are cleared
	 * so the copy is saved as a new entity, and incrementGlobalVersion assigns it a new uuid.
	 */
	@Override
	public DeviceProfile clone()
	{
		DeviceProfile clone = null;
		try
		{
			clone = (DeviceProfile) super.clone();
			clone.id = null;
			clone.uuid = null;
			clone.parsedConfiguration = null;
		}
		catch (CloneNotSupportedException e)
		{
			// Since the class implements Cloneable, super.clone does not throw here; if it ever
			// did, the method would return null.
			e.printStackTrace();
		}
		return clone;
	}

	@JdbcTypeCode(Types.CLOB)
	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	@NotNull
	public DeviceProfileFamily getFamily()
	{
		return family;
	}

	public void setFamily(DeviceProfileFamily family)
	{
		this.family = family;
	}

	public int getPriority()
	{
		return priority;
	}

	public void setPriority(int priority)
	{
		this.priority = priority;
	}

	/**
	 * Returns true only when the value actually changed, so callers can tell whether the profile
	 * needs saving.
	 */
	@Transient
	public boolean updatePriority(int newPriority)
	{
		if (getPriority() != newPriority)
		{
			setPriority(newPriority);
			return true;
		}
		return false;
	}

	/**
	 * The column is not nullable, but uuid stays null until incrementGlobalVersion or setUuid
	 * runs, so a new or cloned profile needs one of them before it is persisted.
	 */
	@Type(UuidUserType.class)
	@Column(nullable = false)
	public UUID getUuid() { return uuid; }
	public void setUuid(UUID uuid) { this.uuid = uuid; }

	public int getGlobalVersion() { return globalVersion; }
	public void setGlobalVersion(int globalVersion) { this.globalVersion = globalVersion; }

	/**
	 * A Boolean, so null is possible and is distinct from false.
	 */
	@Column
	public Boolean isFipsCompliant()
	{
		return fipsCompliant;
	}

	public void setFipsCompliant(Boolean fipsCompliant)
	{
		this.fipsCompliant = fipsCompliant;
	}

	public Date getDeletionTimeStamp()
	{
		return this.deletionTimeStamp;
	}

	public void setDeletionTimeStamp(Date deletionTimeStamp)
	{
		this.deletionTimeStamp = deletionTimeStamp;
	}

	/**
	 * Delegates with a null event category name.
	 */
	public static DeviceProfile createDefault(String name, DeviceProfileFamily family)
	{
		return createDefault(name, family, null);
	}

	public static DeviceProfile createDefault(String name, DeviceProfileFamily family, String eventCategoryName)
	{
		DeviceProfile profile = new DeviceProfile();
		profile.name = name;
		// A null family falls back to GENERIC.
		profile.family = family == null ? DeviceProfileFamily.GENERIC : family;
		// M500, M500E, V700 and SVX use category-aware defaults. Every other family uses
		// getDefault(family), which ignores eventCategoryName.
		if (profile.family.equals(DeviceProfileFamily.M500))
		{
			profile.configuration = DeviceProfileConfiguration.getDefaultM500(eventCategoryName).toJsonString();
		}
		else if (profile.family.equals(DeviceProfileFamily.M500E))
		{
			profile.configuration = DeviceProfileConfiguration.getDefaultM500E(eventCategoryName).toJsonString();
		}
		else if (profile.family.equals(DeviceProfileFamily.V700))
		{
			profile.configuration = DeviceProfileConfiguration.getDefaultV700(eventCategoryName).toJsonString();
		}
		else if (profile.family.equals(DeviceProfileFamily.SVX))
		{
			profile.configuration = DeviceProfileConfiguration.getDefaultSvx(eventCategoryName).toJsonString();
		}
		else
		{
			profile.configuration = DeviceProfileConfiguration.getDefault(profile.family).toJsonString();
		}
		return profile;
	}

	public void convertTo(DeviceProfileFamily newFamily)
	{
		// Converting to the current family is a no-op and leaves the configuration untouched.
		if (family == newFamily)
		{
			return;
		}

		// Only the old family's section survives, moved under the new family's key. For example,
		// {"M500":{...}} converted to V700 becomes {"V700":{...}}, and any other top-level keys
		// are dropped. If the old key is missing, Gson stores JsonNull under the new key.
		JsonObject oldConfig = getParsedConfiguration().toJsonObject();
		JsonElement oldFamilyConfig = oldConfig.get(family.name());

		JsonObject newConfig = new JsonObject();
		newConfig.add(newFamily.name(), oldFamilyConfig);

		family = newFamily;

		setParsedConfiguration(DeviceProfileConfiguration.fromObject(newConfig));
	}

	@Override
	public String toString()
	{
		return name;
	}

	@Transient
	public boolean isDeleted()
	{
		return this.deletionTimeStamp != null;
	}

	public void incrementGlobalVersion()
	{
		// A uuid is only generated when none exists. A clone, whose uuid was cleared, gets a fresh
		// one while keeping the copied version count: a clone of version 3 becomes version 4 with
		// a new uuid.
		if (uuid == null)
		{
			uuid = UUID.randomUUID();
		}

		globalVersion++;
	}

	/**
	 * Profiles may optionally enable a randomize return setting. The base class doesn't support it, but subclasses
	 * may change this accordingly.
	 */
	@Transient
	public boolean isRandomReturnEnabled()
	{
		return false;
	}

	/**
	 * If randomize return is enabled, this specifies the lower bound for the random return time.
	 */
	@Transient
	public int getRandomReturnSecsMin()
	{
		return 0;
	}

	/**
	 * If randomize return is enabled, this specifies the upper bound for the random return time.
	 */
	@Transient
	public int getRandomReturnSecsMax()
	{
		return 0;
	}

	/**
	 * The updater receives the live cached configuration object, and its changes are saved back by
	 * updateConfiguration.
	 */
	public interface DeviceProfileConfigurationUpdater
	{
		void update(DeviceProfileConfiguration configuration);
	}
}
