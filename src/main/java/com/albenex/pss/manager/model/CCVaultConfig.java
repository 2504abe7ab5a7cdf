/*
 * A persisted entity that holds connection and credential settings: certificates and keys, an
 * identity-management URL, a vault host, and a device id and secret. All properties carry
 * @NotNull, so Bean Validation rejects a row with any of them missing. Text values are mapped as
 * CLOBs, and keys are held as raw byte arrays.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity;

import jakarta.persistence.Entity;
import jakarta.validation.constraints.NotNull;

import java.sql.Types;

import org.hibernate.annotations.JdbcTypeCode;

@Entity
public class CCVaultConfig extends SerializableHibernateEntity {
	
	/**
	 * Needed because the superclass is serializable.
	 */
	private static final long serialVersionUID = 1L;
	private String tlsCert;
	/**
	 * Stored as raw bytes rather than text, unlike the certificate strings; there is no CLOB
	 * mapping.
	 */
	private byte[] tlsKey;
	private String signingCert;
	private byte[] signingKey;
	private String idManagementUrl;
	private String vaultHost;
	private String deviceId;
	private String deviceSecret;
    
    /**
     * Mapping and validation annotations sit on getters, so they apply to the property values the
     * getters return.
     */
    @NotNull
    @JdbcTypeCode(Types.CLOB)
	public String getTlsCert() {
		return tlsCert;
	}
	public void setTlsCert(String tlsCert) {
		this.tlsCert = tlsCert;
	}
	
	@NotNull
	public byte[] getTlsKey() {
		return tlsKey;
	}
	public void setTlsKey(byte[] tlsKey) {
		this.tlsKey = tlsKey;
	}
	
	@NotNull
    @JdbcTypeCode(Types.CLOB)
	public String getSigningCert() {
		return signingCert;
	}
	public void setSigningCert(String signingCert) {
		this.signingCert = signingCert;
	}
	
	@NotNull
	public byte[] getSigningKey() {
		return signingKey;
	}
	public void setSigningKey(byte[] signingKey) {
		this.signingKey = signingKey;
	}
	
	@NotNull
    @JdbcTypeCode(Types.CLOB)
	public String getIdManagementUrl() {
		return idManagementUrl;
	}
	public void setIdManagementUrl(String idManagementUrl) {
		this.idManagementUrl = idManagementUrl;
	}
	
	@NotNull
	@JdbcTypeCode(Types.CLOB)
	public String getVaultHost() {
		return vaultHost;
	}
	public void setVaultHost(String vaultHost) {
		this.vaultHost = vaultHost;
	}
	
	@NotNull
	@JdbcTypeCode(Types.CLOB)
	public String getDeviceId() {
		return deviceId;
	}
	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}
	
	@NotNull
	@JdbcTypeCode(Types.CLOB)
	public String getDeviceSecret() {
		return deviceSecret;
	}
	public void setDeviceSecret(String deviceSecret) {
		this.deviceSecret = deviceSecret;
	}
}
