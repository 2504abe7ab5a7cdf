/*
 * JPA entity that records an integer token issued for a device. It also keeps the user or group it
 * was issued to, which may be absent, and the instant the token was generated. Rows live in
 * device_par_identity, which has an index on device_id for per-device lookups. The database
 * enforces that no two rows share a token.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity;
import com.albenex.pss.manager.model.users.PssUserOrGroup;

import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Index;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;
import jakarta.validation.constraints.NotNull;

import java.time.Instant;

@Entity
@Table(name = "device_par_identity", indexes = {@Index(name = "device_par_identity_device_id_idx", columnList = "device_id")}, uniqueConstraints = {@UniqueConstraint(columnNames={"token"})})
public class DeviceParIdentity extends SerializableHibernateEntity {
	private static final long serialVersionUID = -5053521721629850195L;
	
	private Integer token;
	private Device device;
	private PssUserOrGroup user;
	private Instant generationTime;
	
	// Builds a complete row in one step; the token, device and generation time must be non-null
	// for the row to pass validation and the not-null join column.
	public DeviceParIdentity(Integer token, Device device, PssUserOrGroup user, Instant generationTime) {
		super();
		this.token = token;
		this.device = device;
		this.user = user;
		this.generationTime = generationTime;
	}

	// The protected no-argument constructor exists for the persistence provider; application code
	// uses the full constructor.
	protected DeviceParIdentity() {
		super();
	}

	@NotNull
	public Integer getToken() { return token; }
	public void setToken(Integer token) { this.token = token; }
	
	// Loaded lazily, so the device is fetched on first access. Touching it after the Hibernate
	// session closes throws a lazy-initialization error.
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "device_id", nullable = false)
	public Device getDevice() { return device; }
	public void setDevice(Device device) { this.device = device; }
	
	// Nullable, so a token can exist without an associated user or group.
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "user_id", nullable = true)
	public PssUserOrGroup getUser() { return user; }
	public void setUser(PssUserOrGroup user) { this.user = user; }
	
	@NotNull
	public Instant getGenerationTime() { return generationTime; }
	public void setGenerationTime(Instant generationTime) { this.generationTime = generationTime; }
}
