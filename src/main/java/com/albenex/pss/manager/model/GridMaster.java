/*
 * Hibernate entity recording one grid master: its name, primary flag, ws and web addresses, and
 * first and last connection instants. The full constructor stamps both instants with the current
 * time. The no-argument constructor leaves every field empty for JPA to fill when loading rows.
 * The mapping annotations sit on the getters: the three string properties map to CLOB columns, and
 * five properties are validated as non-null.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity;
import com.albenex.pss.manager.logic.audit.AuditIdentifier;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.StringUtil;

import java.sql.Types;
import java.time.Instant;

import jakarta.persistence.Entity;
import jakarta.persistence.Transient;
import jakarta.validation.constraints.NotNull;

import org.hibernate.annotations.JdbcTypeCode;

@Entity
public class GridMaster extends SerializableHibernateEntity {

	private static final long serialVersionUID = -6210449966120418013L;

	@AuditIdentifier
	private String name;
	private boolean primaryNode;
	private String wsAddress;
	private String webAddress;
	private Instant firstConnectionTimestamp;
	private Instant lastConnectionTimestamp;

	public GridMaster() {
	}

	public GridMaster(String name, boolean primaryNode, String wsAddress, String webAddress) {
		this.name = name;
		this.primaryNode = primaryNode;
		this.wsAddress = wsAddress;
		this.webAddress = webAddress;
		// Both instants come from separate DateUtil.getInstantMs calls, so they can differ
		// slightly.
		this.firstConnectionTimestamp = DateUtil.getInstantMs();
		this.lastConnectionTimestamp = DateUtil.getInstantMs();
	}

	@JdbcTypeCode(Types.CLOB)
	@NotNull
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isPrimaryNode() {
		return primaryNode;
	}

	public void setPrimaryNode(boolean primaryNode) {
		this.primaryNode = primaryNode;
	}

	@JdbcTypeCode(Types.CLOB)
	@NotNull
	public String getWsAddress() {
		return wsAddress;
	}

	public void setWsAddress(String wsAddress) {
		this.wsAddress = wsAddress;
	}

	@NotNull
	public Instant getFirstConnectionTimestamp() {
		return firstConnectionTimestamp;
	}

	public void setFirstConnectionTimestamp(Instant firstConnectionTimestamp) {
		this.firstConnectionTimestamp = firstConnectionTimestamp;
	}

	@NotNull
	public Instant getLastConnectionTimestamp() {
		return lastConnectionTimestamp;
	}

	public void setLastConnectionTimestamp(Instant lastConnectionTimestamp) {
		this.lastConnectionTimestamp = lastConnectionTimestamp;
	}

	@JdbcTypeCode(Types.CLOB)
	@NotNull
	public String getWebAddress() {
		return webAddress;
	}

	public void setWebAddress(String webAddress) {
		this.webAddress = webAddress;
	}

	/**
	 * Not mapped to a column; it is derived from wsAddress on each call.
	 */
	@Transient
	public String getSanitisedWsAddress() {
		if (StringUtil.isEmpty(wsAddress)) {
			return null;
		}

		String sanitisedAddress = wsAddress;
		if (!sanitisedAddress.endsWith("/")) {
			sanitisedAddress += "/";
		}
		return sanitisedAddress;
	}

}
