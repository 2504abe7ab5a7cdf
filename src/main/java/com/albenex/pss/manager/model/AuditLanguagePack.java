package com.albenex.pss.manager.model;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity;
import com.albenex.pss.manager.hibernate.LanguagePack;

import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;

import java.sql.Types;

import org.hibernate.annotations.JdbcTypeCode;

/**
 * The audit log texts of one language: the uploaded YAML file of translations, linked to the
 * language pack of its locale. Built in languages have a pack with no YAML, using the texts
 * shipped with the server. Only enabled packs are offered for audit logs.
 */
@Entity
public class AuditLanguagePack extends SerializableHibernateEntity {
	private static final long serialVersionUID = 1L;

	private LanguagePack languagePack;
	private byte[] yaml;
	private boolean enabled;

	public AuditLanguagePack() {
	}

	@ManyToOne(fetch = FetchType.EAGER, optional = false)
	@JoinColumn(name = "language_pack_id", nullable = false)
	public LanguagePack getLanguagePack() {
		return languagePack;
	}

	public void setLanguagePack(LanguagePack languagePack) {
		this.languagePack = languagePack;
	}

	/** The uploaded YAML file, or null to use the built in texts. */
	@JdbcTypeCode(Types.VARBINARY)
	public byte[] getYaml() {
		return yaml;
	}

	public void setYaml(byte[] yaml) {
		this.yaml = yaml;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	@Override
	public String toString() {
		return "AuditLanguagePack[" + (languagePack == null ? "?" : languagePack.getLocaleCode())
				+ (enabled ? "" : " disabled") + (yaml == null ? "" : " uploaded") + "]";
	}
}
