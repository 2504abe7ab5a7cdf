/*
 * Persists a named system event with a text payload and its creation instant. The table indexes
 * support lookups by name ordered by id or by creation time, and scans by creation time alone.
 * Name, payload and creation time must all be present: name and created are checked by bean
 * validation, and payload is a non-nullable column.
 */
package com.albenex.pss.manager.model.event;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Index;
import jakarta.persistence.Table;
import jakarta.validation.constraints.NotNull;

import java.sql.Types;
import java.time.Instant;

import org.hibernate.annotations.JdbcTypeCode;

@Entity
@Table(
		indexes = {
				@Index(name = "system_event_name_id_idx", columnList = "name, id"),
				@Index(name = "system_event_name_created_idx", columnList = "name, created"),
				@Index(name = "system_event_created_idx", columnList = "created")
		})
public class SystemEvent extends SerializableHibernateEntity {

	private static final long serialVersionUID = 8949326060808732093L;

	private SystemEventName name;
	private String payload;
	private Instant created;

	@NotNull
	public SystemEventName getName() {
		return name;
	}

	public void setName(SystemEventName name) {
		this.name = name;
	}

	// Stored as a character large object rather than as a sized string column.
	@JdbcTypeCode(Types.CLOB)
	@Column(nullable = false)
	public String getPayload() {
		return payload;
	}

	public void setPayload(String payload) {
		this.payload = payload;
	}

	@NotNull
	public Instant getCreated() {
		return created;
	}

	public void setCreated(Instant created) {
		this.created = created;
	}

}
