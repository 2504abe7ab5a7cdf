package com.albenex.pss.manager.model;

import com.albenex.pss.database.hibernate.SerializableHibernateEntityBase;
import com.albenex.pss.manager.hibernate.JsonUserType;
import com.albenex.pss.manager.model.users.PssUserOrGroup;

import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.MapsId;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Version;
import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

import org.hibernate.annotations.Type;

/**
 * The preferences an officer set on their devices, kept so they follow the officer to any
 * device: for each device type, the preference data of each device sub type, as the devices
 * gave it. The record shares its id with the user it belongs to, is replicated between sites, and
 * the edit time decides which copy wins.
 */
@Entity
public class OfficerPreferences extends SerializableHibernateEntityBase {
	private static final long serialVersionUID = 1L;

	/** Binds the preference data to a JSON column. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static class DataUserType extends JsonUserType<Map> {
		public DataUserType() {
			super(Map.class);
		}
	}

	private PssUserOrGroup user;
	private Instant editTimestamp;
	private Map<String, Map<String, String>> data = new HashMap<>();

	protected OfficerPreferences() {
	}

	/** New, empty preferences for the user. */
	public OfficerPreferences(PssUserOrGroup user) {
		this.user = user;
	}

	public OfficerPreferences(PssUserOrGroup user, Map<String, Map<String, String>> data, Instant editTimestamp) {
		this.user = user;
		this.data = data == null ? new HashMap<>() : data;
		this.editTimestamp = editTimestamp;
	}

	/** The id of the user the preferences belong to. */
	@Override
	@Id
	public Long getId() {
		return id;
	}

	@Override
	@Version
	@NotNull
	@Type(ReplicatableVersionNumber.class)
	public Long getVersion() {
		return version;
	}

	@OneToOne(fetch = FetchType.LAZY, optional = false)
	@MapsId
	@JoinColumn(name = "id")
	public PssUserOrGroup getUser() {
		return user;
	}

	protected void setUser(PssUserOrGroup user) {
		this.user = user;
	}

	/** When the preferences were last changed, on whichever site that was. */
	public Instant getEditTimestamp() {
		return editTimestamp;
	}

	public void setEditTimestamp(Instant editTimestamp) {
		this.editTimestamp = editTimestamp;
	}

	/** Preference data by device type, then by device sub type. Never null. */
	@SuppressWarnings("unchecked")
	@Type(DataUserType.class)
	public Map<String, Map<String, String>> getData() {
		if (data == null)
			data = new HashMap<>();
		return data;
	}

	public void setData(Map<String, Map<String, String>> data) {
		this.data = data;
	}

	@Override
	public String toString() {
		return "OfficerPreferences[" + (user == null ? getId() : user.getUsername()) + " " + editTimestamp + "]";
	}
}
