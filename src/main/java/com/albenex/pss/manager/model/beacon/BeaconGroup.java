/*
 * A JPA entity for a named group of beacons, with the beacons kept as one JSON string in a CLOB
 * column. The mapping annotations sit on the getters, so Hibernate reads and writes through the
 * getters and setters. The table-level unique constraint stops two groups from sharing a name.
 * Bean Validation limits the name to 1–128 characters drawn from letters in any script, digits,
 * spaces and underscores. For example, "Floor 2_east" passes and "Lobby-A" fails on the hyphen.
 * toString leaves out the JSON body.
 */
package com.albenex.pss.manager.model.beacon;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Size;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

@Entity
@Table(uniqueConstraints = @UniqueConstraint(columnNames = "name"))
public class BeaconGroup extends SerializableHibernateEntity {
	private static final long serialVersionUID = 1L;

	private String name;
	private String beaconsJson;

	/**
	 * JPA needs this no-argument constructor to build instances when loading rows.
	 */
	public BeaconGroup() {
	}

	public BeaconGroup(String name, String beaconsJson) {
		this.name = name;
		this.beaconsJson = beaconsJson;
	}

	@NotNull
	@Size(min = 1, max = 128)
	@Pattern(regexp = "^[\\p{L}0-9 _]+$", message = "Group name cannot contain special characters")
	@Column(length = 128)
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@JdbcTypeCode(SqlTypes.CLOB)
	@NotNull
	public String getBeaconsJson() {
		return beaconsJson;
	}

	public void setBeaconsJson(String beaconsJson) {
		this.beaconsJson = beaconsJson;
	}

	@Override
	public String toString() {
		return "BeaconGroup{" +
			"name='" + name + '\'' +
			'}';
	}
}
