/*
 * A JPA entity holding a vehicle's network settings. These cover the wireless radio connection
 * (type, address and login), the LAN setup (a DHCP flag plus a static address, gateway and mask),
 * an ordered list of Wi-Fi networks kept as an element collection, and a set of IP camera entities
 * that the profile owns. New profiles come from create(), which assigns the random UUID that the
 * mapping requires. The protected no-argument constructor serves the persistence layer. A non-null
 * deletion timestamp marks a profile as deleted through isDeleted.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity;
import com.albenex.pss.database.hibernate.UuidUserType;
import com.albenex.pss.manager.logic.audit.AuditIdentifier;
import com.albenex.pss.manager.webserver.api.dto.VehicleNetworkProfileAdto;

import jakarta.persistence.CascadeType;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinTable;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OrderColumn;
import jakarta.persistence.Transient;
import jakarta.validation.constraints.NotNull;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.annotations.Type;
import org.hibernate.type.SqlTypes;

@Entity
public class VehicleNetworkProfile extends SerializableHibernateEntity {

	private static final long serialVersionUID = -6221093088102343135L;

	@AuditIdentifier
	private String                  name;
	private Date                    deletionTimeStamp;
	private VehicleNetworkProfileAdto.VNWirelessRadioType wirelessRadioType;
	private String                  wirelessRadioIPAddress;
	private String                  wirelessRadioUsername;
	private String                  wirelessRadioPassword;
	/**
	 * A primitive, so it reads false until set, both on a new profile and when built by the
	 * constructor.
	 */
	private boolean                 lanDhcpEnabled;
	private String                  lanIPAddress;
	private String                  lanGateway;
	private String                  lanNetworkMask;
	private UUID                    uuid;
	private List<VehicleWifiNetwork> networks = new ArrayList<>();
	private List<VehicleNetworkProfileIpCamera> ipCameras;

	/**
	 * Starts both lists empty rather than null, so callers can add networks or cameras to a fresh
	 * instance without a null check.
	 */
	protected VehicleNetworkProfile() {
		this.networks  = new ArrayList<>();
		this.ipCameras = new ArrayList<>();
	}

	/**
	 * Only the UUID is filled in here. The name is also required, so it must be set before the
	 * profile is saved.
	 */
	public static VehicleNetworkProfile create() {
		VehicleNetworkProfile instance = new VehicleNetworkProfile();
		instance.setUuid(UUID.randomUUID());
		return instance;
	}

	/**
	 * Required, and stored as a large text column, so the name length is not bounded by a short
	 * VARCHAR.
	 */
	@NotNull
	@JdbcTypeCode(SqlTypes.CLOB)
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Date getDeletionTimeStamp() {
		return deletionTimeStamp;
	}

	public void setDeletionTimeStamp(Date deletionTimestamp) {
		this.deletionTimeStamp = deletionTimestamp;
	}

	/**
	 * Transient keeps this derived flag from being mapped as a column. It is true exactly when a
	 * deletion timestamp has been set, and setting it back to null makes isDeleted return false
	 * again.
	 */
	@Transient
	public boolean isDeleted() {
		return deletionTimeStamp != null;
	}

	public VehicleNetworkProfileAdto.VNWirelessRadioType getWirelessRadioType() {
		return wirelessRadioType;
	}

	public void setWirelessRadioType(VehicleNetworkProfileAdto.VNWirelessRadioType wirelessRadioType) {
		this.wirelessRadioType = wirelessRadioType;
	}

	@JdbcTypeCode(SqlTypes.CLOB)
	public String getWirelessRadioIPAddress() {
		return wirelessRadioIPAddress;
	}

	public void setWirelessRadioIPAddress(String wirelessRadioIPAddress) {
		this.wirelessRadioIPAddress = wirelessRadioIPAddress;
	}

	@JdbcTypeCode(SqlTypes.CLOB)
	public String getWirelessRadioUsername() {
		return wirelessRadioUsername;
	}

	public void setWirelessRadioUsername(String wirelessRadioUsername) {
		this.wirelessRadioUsername = wirelessRadioUsername;
	}

	@JdbcTypeCode(SqlTypes.CLOB)
	public String getWirelessRadioPassword() {
		return wirelessRadioPassword;
	}

	public void setWirelessRadioPassword(String wirelessRadioPassword) {
		this.wirelessRadioPassword = wirelessRadioPassword;
	}

	public boolean isLanDhcpEnabled() {
		return lanDhcpEnabled;
	}

	public void setLanDhcpEnabled(boolean lanDCHPEnabled) {
		this.lanDhcpEnabled = lanDCHPEnabled;
	}

	@JdbcTypeCode(SqlTypes.CLOB)
	public String getLanIPAddress() {
		return lanIPAddress;
	}

	public void setLanIPAddress(String lanIPAddress) {
		this.lanIPAddress = lanIPAddress;
	}

	@JdbcTypeCode(SqlTypes.CLOB)
	public String getLanGateway() {
		return lanGateway;
	}

	public void setLanGateway(String lanGateway) {
		this.lanGateway = lanGateway;
	}

	@JdbcTypeCode(SqlTypes.CLOB)
	public String getLanNetworkMask() {
		return lanNetworkMask;
	}

	public void setLanNetworkMask(String lanNetworkMask) {
		this.lanNetworkMask = lanNetworkMask;
	}

	/**
	 * Mapped through UuidUserType instead of the default UUID handling. The NotNull check fails
	 * for instances created through the protected constructor unless setUuid is called.
	 */
	@Type(UuidUserType.class)
	@NotNull
	public UUID getUuid() {
		return uuid;
	}

	public void setUuid(UUID uuid) {
		this.uuid = uuid;
	}

	/**
	 * Stored as values in the named join table, keyed by profile id. The idx column records each
	 * entry's list position, so the order is kept across loads.
	 */
	@ElementCollection
	@JoinTable(
		name = "vehicle_network_profile_wifi_network",
		joinColumns = @JoinColumn(name = "vehicle_network_profile_id", nullable = false)
	)
	@OrderColumn(name="idx", nullable = false)
	public List<VehicleWifiNetwork> getNetworks() {
		return networks;
	}

	public void setNetworks(List<VehicleWifiNetwork> networks) {
		this.networks = networks;
	}

	/**
	 * Cascade ALL saves and deletes the cameras together with the profile. Because of orphan
	 * removal, a camera taken out of this list is deleted. The non-null foreign key sits in the
	 * camera table, so a camera row cannot exist without a profile.
	 */
	@OneToMany(cascade = CascadeType.ALL, orphanRemoval = true)
	@JoinColumn(name = "vehicle_network_profile_id", nullable = false)
	public List<VehicleNetworkProfileIpCamera> getIpCameras() {
		return ipCameras;
	}

	public void setIpCameras(List<VehicleNetworkProfileIpCamera> ipCameras) {
		this.ipCameras = ipCameras;
	}
}
