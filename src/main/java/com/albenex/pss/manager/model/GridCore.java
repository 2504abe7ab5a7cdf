/*
 * Persists one core node of the grid: its name, whether it is primary, its web socket and web
 * addresses, and when it first and last connected. The full constructor stamps both connection
 * times with one instant. getSanitisedWsAddress gives the web socket address in a form that ends
 * with a slash.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity;
import com.albenex.pss.manager.logic.audit.AuditIdentifier;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.StringUtil;

import jakarta.persistence.Entity;
import jakarta.persistence.Transient;
import jakarta.validation.constraints.NotNull;

import java.sql.Types;
import java.time.Instant;

import org.hibernate.annotations.JdbcTypeCode;

/**
 * A core node of the grid: a server that holds the database and that workers and standby nodes
 * connect to, by its web socket address, and whose web address serves users. One core is the
 * primary node.
 */
@Entity
public class GridCore extends SerializableHibernateEntity {
	private static final long serialVersionUID = 1L;

	@AuditIdentifier
	private String name;
	private boolean primaryNode;
	private String wsAddress;
	private String webAddress;
	private Instant firstConnectionTimestamp;
	private Instant lastConnectionTimestamp;

	public GridCore() {
	}

	public GridCore(String name, boolean primaryNode, String wsAddress, String webAddress) {
		this.name = name;
		this.primaryNode = primaryNode;
		this.wsAddress = wsAddress;
		this.webAddress = webAddress;
		// The clock is read once, so first and last connection times start out identical.
		Instant now = DateUtil.getInstantMs();
		this.firstConnectionTimestamp = now;
		this.lastConnectionTimestamp = now;
	}

	/**
	 * The name is stored as a CLOB large-text column, so no length limit is set on it.
	 */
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

	@JdbcTypeCode(Types.CLOB)
	@NotNull
	public String getWebAddress() {
		return webAddress;
	}

	public void setWebAddress(String webAddress) {
		this.webAddress = webAddress;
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

	/** The web socket address with a trailing slash, or null if there is none. */
	@Transient
	public String getSanitisedWsAddress() {
		// A null or empty address gives null, not "/".
		if (StringUtil.isEmpty(wsAddress))
			return null;
		// Exactly one trailing slash is ensured. For example, "core-a:9000" becomes
		// "core-a:9000/", while "core-a:9000/" is returned unchanged.
		return wsAddress.endsWith("/") ? wsAddress : wsAddress + "/";
	}

	@Override
	public String toString() {
		// The primary flag is shown only when set, for example "GridCore[a primary core-a:9000]".
		return "GridCore[" + name + (primaryNode ? " primary" : "") + " " + wsAddress + "]";
	}
}
