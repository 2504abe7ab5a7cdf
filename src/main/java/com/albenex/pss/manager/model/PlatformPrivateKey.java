package com.albenex.pss.manager.model;

import java.sql.Types;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.platform.PlatformKey;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Transient;

import org.hibernate.annotations.JdbcTypeCode;

/**
 * A private platform key the server signs platform change requests with (e.g. the "estate" key), by key id. The
 * key is stored in its JSON form (PlatformKey travels as JSON in change requests too).
 */
@Entity
public class PlatformPrivateKey extends SerializableHibernateEntity {
	private static final long serialVersionUID = 1L;

	private String keyId;
	private String keyJson;

	protected PlatformPrivateKey() {
	}

	public PlatformPrivateKey(String keyId, PlatformKey key) {
		this.keyId = keyId;
		this.keyJson = MetadataGsonBuilder.createSimpleGson().toJson(key);
	}

	@Column(nullable = false, unique = true)
	public String getKeyId() {
		return keyId;
	}

	public void setKeyId(String keyId) {
		this.keyId = keyId;
	}

	@JdbcTypeCode(Types.CLOB)
	@Column(nullable = false)
	public String getKeyJson() {
		return keyJson;
	}

	public void setKeyJson(String keyJson) {
		this.keyJson = keyJson;
	}

	@Transient
	public PlatformKey getKey() {
		return MetadataGsonBuilder.createSimpleGson().fromJson(keyJson, PlatformKey.class);
	}
}
