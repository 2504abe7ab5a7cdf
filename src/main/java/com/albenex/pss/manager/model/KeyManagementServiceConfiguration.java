package com.albenex.pss.manager.model;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity;

import jakarta.persistence.Entity;

/**
 * The single row of the key management service's configuration as stored by the server: whether the server's
 * keys are held by the key management service and the id of the key in use there. The KMS connection itself
 * comes from the init settings (kms.enabled, kryptus.kms.*).
 */
@Entity
public class KeyManagementServiceConfiguration extends SerializableHibernateEntity {
	private static final long serialVersionUID = 1L;

	private boolean enabled;
	private String keyId;

	public KeyManagementServiceConfiguration() {
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getKeyId() {
		return keyId;
	}

	public void setKeyId(String keyId) {
		this.keyId = keyId;
	}
}
