package com.albenex.pss.manager.model;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Table;

import java.util.Objects;

/**
 * An IP camera on a vehicle network: where its stream is and how to log in to it. A vehicle
 * network profile owns its cameras; each is identified within the profile by its device type
 * and ordinal number (camera 1, 2, ...).
 */
@Entity
@Table(name = "vehicle_network_profile_ip_camera")
public class VehicleNetworkProfileIpCamera extends SerializableHibernateEntity {
	private static final long serialVersionUID = 1L;

	private Integer ordinalNumber;
	private AuditDeviceType deviceType;
	private String ipAddress;
	private String username;
	private String password;
	private Integer streamPort;
	private String streamUri;

	public VehicleNetworkProfileIpCamera() {
	}

	/** The number of the camera among those of its type in the profile, from 1. */
	public Integer getOrdinalNumber() {
		return ordinalNumber;
	}

	public void setOrdinalNumber(Integer ordinalNumber) {
		this.ordinalNumber = ordinalNumber;
	}

	@Enumerated(EnumType.STRING)
	public AuditDeviceType getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(AuditDeviceType deviceType) {
		this.deviceType = deviceType;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public Integer getStreamPort() {
		return streamPort;
	}

	public void setStreamPort(Integer streamPort) {
		this.streamPort = streamPort;
	}

	/** The path of the stream on the camera, such as an RTSP path. */
	public String getStreamUri() {
		return streamUri;
	}

	public void setStreamUri(String streamUri) {
		this.streamUri = streamUri;
	}

	/** Compares the settings, not the database identity. */
	public boolean sameSettingsAs(VehicleNetworkProfileIpCamera other) {
		return other != null && Objects.equals(ordinalNumber, other.ordinalNumber) && deviceType == other.deviceType
				&& Objects.equals(ipAddress, other.ipAddress) && Objects.equals(username, other.username)
				&& Objects.equals(password, other.password) && Objects.equals(streamPort, other.streamPort)
				&& Objects.equals(streamUri, other.streamUri);
	}

	/** Names the camera without its password. */
	@Override
	public String toString() {
		return "IpCamera[" + deviceType + " " + ordinalNumber + " " + ipAddress + (streamPort == null ? "" : ":" + streamPort) + "]";
	}
}
