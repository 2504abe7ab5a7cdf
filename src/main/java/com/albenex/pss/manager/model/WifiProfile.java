package com.albenex.pss.manager.model;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity;
import com.albenex.pss.database.hibernate.UuidUserType;

import jakarta.persistence.AttributeOverride;
import jakarta.persistence.AttributeOverrides;
import jakarta.persistence.CollectionTable;
import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Embedded;
import jakarta.persistence.Entity;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OrderColumn;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;
import jakarta.persistence.Transient;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.annotations.Type;

/**
 * A named set of Wi-Fi networks given to devices, with what the devices may do on each.
 *
 * <p>The networks of the operator of a device can be put into the list at
 * {@link #getUserNetworkPosition()}; a null position leaves them out. The global version is
 * raised on every change so devices and replicated sites can tell that their copy is stale; the
 * uuid identifies the profile across sites. Deleted profiles keep their row with a deletion
 * time stamp.
 */
@Entity
@Table(name = "wifi_profile")
public class WifiProfile extends SerializableHibernateEntity {
	private static final long serialVersionUID = 1L;

	/** Name of the profile that gives devices no Wi-Fi at all. */
	public static final String DISABLED_PROFILE_NAME = "Disabled";

	private String name;
	private UUID uuid;
	private long globalVersion;
	private Date deletionTimeStamp;
	private List<WifiNetworkWithBehaviour> networks = new ArrayList<>();
	private Integer userNetworkPosition;
	private WifiNetworkBehaviour userNetworkBehaviour = new WifiNetworkBehaviour();
	private boolean enableLiveStreaming;
	private boolean enableWifiDownload;
	private boolean streamingServerEnabled;
	private boolean lteEnabled;
	private String settingOverrides = "";

	public WifiProfile() {
	}

	/**
	 * A new unsaved profile as offered to a user creating one: the user's own networks first,
	 * live streaming and downloads over Wi-Fi allowed.
	 */
	public static WifiProfile createDefault() {
		WifiProfile profile = new WifiProfile();
		profile.name = "";
		profile.userNetworkPosition = 0;
		profile.enableLiveStreaming = true;
		profile.enableWifiDownload = true;
		return profile;
	}

	/** An unsaved profile with no networks, given to devices that must not use Wi-Fi. */
	public static WifiProfile createDisabled() {
		WifiProfile profile = new WifiProfile();
		profile.name = DISABLED_PROFILE_NAME;
		return profile;
	}

	/** The same as {@link #createDisabled()}. */
	public static WifiProfile createDisable() {
		return createDisabled();
	}

	@Column(nullable = false)
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Type(UuidUserType.class)
	@Column(nullable = false)
	public UUID getUuid() {
		return uuid;
	}

	public void setUuid(UUID uuid) {
		this.uuid = uuid;
	}

	public long getGlobalVersion() {
		return globalVersion;
	}

	public void setGlobalVersion(long globalVersion) {
		this.globalVersion = globalVersion;
	}

	/** Marks the profile as changed; gives it a uuid first if it has none. */
	public void incrementGlobalVersion() {
		if (uuid == null)
			uuid = UUID.randomUUID();
		globalVersion++;
	}

	@Temporal(TemporalType.TIMESTAMP)
	public Date getDeletionTimeStamp() {
		return deletionTimeStamp;
	}

	public void setDeletionTimeStamp(Date deletionTimeStamp) {
		this.deletionTimeStamp = deletionTimeStamp;
	}

	@Transient
	public boolean isDeleted() {
		return deletionTimeStamp != null;
	}

	/** The profile's own networks in order, without the place of the user's networks. */
	@ElementCollection
	@CollectionTable(name = "wifi_profile_network", joinColumns = @JoinColumn(name = "wifi_profile_id", nullable = false))
	@OrderColumn(name = "idx", nullable = false)
	public List<WifiNetworkWithBehaviour> getNetworks() {
		return networks;
	}

	public void setNetworks(List<WifiNetworkWithBehaviour> networks) {
		this.networks = networks;
	}

	/** Where the operator's own networks go in the list of networks, or null to leave them out. */
	public Integer getUserNetworkPosition() {
		return userNetworkPosition;
	}

	public void setUserNetworkPosition(Integer userNetworkPosition) {
		this.userNetworkPosition = userNetworkPosition;
	}

	/** What devices may do on the operator's own networks. Never null. */
	@Embedded
	@AttributeOverrides({
		@AttributeOverride(name = "streamingEnabled", column = @Column(name = "user_network_streaming_enabled")),
		@AttributeOverride(name = "uploadEnabled", column = @Column(name = "user_network_upload_enabled")),
		@AttributeOverride(name = "dockingAllowed", column = @Column(name = "user_network_docking_allowed")),
		@AttributeOverride(name = "pss4StreamingEnabled", column = @Column(name = "user_network_pss4_streaming_enabled")),
		@AttributeOverride(name = "pss4UploadEnabled", column = @Column(name = "user_network_pss4_upload_enabled")),
		@AttributeOverride(name = "pss4DockingAllowed", column = @Column(name = "user_network_pss4_docking_allowed"))
	})
	public WifiNetworkBehaviour getUserNetworkBehaviour() {
		if (userNetworkBehaviour == null)
			userNetworkBehaviour = new WifiNetworkBehaviour();
		return userNetworkBehaviour;
	}

	public void setUserNetworkBehaviour(WifiNetworkBehaviour userNetworkBehaviour) {
		this.userNetworkBehaviour = userNetworkBehaviour;
	}

	public boolean getEnableLiveStreaming() {
		return enableLiveStreaming;
	}

	public void setEnableLiveStreaming(boolean enableLiveStreaming) {
		this.enableLiveStreaming = enableLiveStreaming;
	}

	public boolean getEnableWifiDownload() {
		return enableWifiDownload;
	}

	public void setEnableWifiDownload(boolean enableWifiDownload) {
		this.enableWifiDownload = enableWifiDownload;
	}

	public boolean getStreamingServerEnabled() {
		return streamingServerEnabled;
	}

	public void setStreamingServerEnabled(boolean streamingServerEnabled) {
		this.streamingServerEnabled = streamingServerEnabled;
	}

	public boolean isLteEnabled() {
		return lteEnabled;
	}

	public void setLteEnabled(boolean lteEnabled) {
		this.lteEnabled = lteEnabled;
	}

	/** Device setting overrides as JSON, sent to devices as they are; empty for none. */
	@JdbcTypeCode(Types.CLOB)
	public String getSettingOverrides() {
		return settingOverrides;
	}

	public void setSettingOverrides(String settingOverrides) {
		this.settingOverrides = settingOverrides;
	}

	/**
	 * True if an eSIM can be provisioned through the profile, which needs at least one network of
	 * the profile's own for the device to reach the server.
	 */
	@Transient
	public boolean isSuitableForEsimProvisioning() {
		return networks != null && !networks.isEmpty();
	}

	@Override
	public String toString() {
		return "WifiProfile[" + getId() + " '" + name + "' v" + globalVersion + "]";
	}
}
