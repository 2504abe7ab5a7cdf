package com.albenex.pss.manager.model;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity;
import com.albenex.pss.manager.model.users.PssUserOrGroup;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import org.hibernate.annotations.JdbcTypeCode;

import java.sql.Types;

/**
 * The pairing identity of one user for one kind of pairing (Bluetooth, BLE ...): the host MAC address that the
 * user's devices present to peripherals, and the peripherals' configuration as JSON. Table user_ble_profile, type
 * stored by ordinal as the given SQL compares it.
 */
@Entity
@Table(name = "user_ble_profile")
public class UserPairingProfile extends SerializableHibernateEntity {
	private static final long serialVersionUID = 1L;

	private PssUserOrGroup user;
	private UserPairingType type;
	private String hostMacAddress;
	private String peripheralsConfigJson;

	protected UserPairingProfile() {
	}

	public UserPairingProfile(PssUserOrGroup user, UserPairingType type, String hostMacAddress) {
		this.user = user;
		this.type = type;
		setHostMacAddress(hostMacAddress);
	}

	@ManyToOne(fetch = FetchType.LAZY, optional = false)
	@JoinColumn(name = "pss_user_id", nullable = false)
	public PssUserOrGroup getUser() {
		return user;
	}

	public void setUser(PssUserOrGroup user) {
		this.user = user;
	}

	@Column(nullable = false)
	public UserPairingType getType() {
		return type;
	}

	public void setType(UserPairingType type) {
		this.type = type;
	}

	/** Lower case, colon separated. */
	@Column(nullable = false)
	public String getHostMacAddress() {
		return hostMacAddress;
	}

	public void setHostMacAddress(String hostMacAddress) {
		this.hostMacAddress = hostMacAddress == null ? null : hostMacAddress.toLowerCase();
	}

	@JdbcTypeCode(Types.CLOB)
	public String getPeripheralsConfigJson() {
		return peripheralsConfigJson;
	}

	public void setPeripheralsConfigJson(String peripheralsConfigJson) {
		this.peripheralsConfigJson = peripheralsConfigJson;
	}
}
