package com.albenex.pss.manager.model;

import java.sql.Types;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity;

import jakarta.persistence.Entity;

import org.hibernate.annotations.JdbcTypeCode;

/**
 * How the server authenticates to a clearance service: the service's authentication JSON, kept as given
 * (Settings.defaultClearanceServiceAuth refers to the default one).
 */
@Entity
public class ClearanceServiceAuth extends SerializableHibernateEntity {
	private static final long serialVersionUID = 1L;

	private String json;

	protected ClearanceServiceAuth() {
	}

	public ClearanceServiceAuth(String json) {
		this.json = json;
	}

	@JdbcTypeCode(Types.CLOB)
	public String getJson() {
		return json;
	}

	public void setJson(String json) {
		this.json = json;
	}
}
