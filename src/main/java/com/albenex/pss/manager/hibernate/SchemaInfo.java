/*
 * JPA entity for the schema_info table, which holds the stored schema fingerprint and the name of
 * the schema manager. The table is read and written through SchemaInfoDAO as a single row.
 */
package com.albenex.pss.manager.hibernate;

import com.albenex.pss.database.hibernate.HibernateEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;

import java.sql.Types;

import org.hibernate.annotations.JdbcTypeCode;

@Entity
public class SchemaInfo extends HibernateEntity {

	public static final String TABLE_NAME = "schema_info";
	public static final String FINGERPRINT_COLUMN_NAME = "fingerprint";
	public static final String SCHEMA_MANAGER_COLUMN_NAME = "schema_manager";

	private String fingerprint;
	private String schemaManager;

	/**
	 * No-argument constructor for the persistence provider to use when it loads rows.
	 */
	protected SchemaInfo() {
	}

	public SchemaInfo(String fingerprint, String schemaManager) {
		this.fingerprint = fingerprint;
		this.schemaManager = schemaManager;
	}

	/**
	 * Mapped as a CLOB, so the fingerprint has no length limit, and it must not be null.
	 */
	@JdbcTypeCode(Types.CLOB)
	@Column(name = FINGERPRINT_COLUMN_NAME, nullable = false)
	public String getFingerprint() {
		return fingerprint;
	}

	public void setFingerprint(String fingerprint) {
		this.fingerprint = fingerprint;
	}

	/**
	 * Limited to 32 characters in the column.
	 */
	@Column(length = 32)
	public String getSchemaManager() {
		return schemaManager;
	}

	public void setSchemaManager(String schemaManager) {
		this.schemaManager = schemaManager;
	}

}
