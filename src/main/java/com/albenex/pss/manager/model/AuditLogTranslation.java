package com.albenex.pss.manager.model;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;

import org.hibernate.annotations.JdbcTypeCode;

import java.sql.Types;

/**
 * The text of one audit entry in one further language, as the audit entry's translation list (joined by its
 * audit_id column) holds it; English stays in the entry itself.
 */
@Entity
public class AuditLogTranslation extends SerializableHibernateEntity {
	private static final long serialVersionUID = 1L;

	private String languageLocaleCode;
	private String text;
	private String eventTypeMessage;

	protected AuditLogTranslation() {
	}

	public AuditLogTranslation(String languageLocaleCode, String text, String eventTypeMessage) {
		this.languageLocaleCode = languageLocaleCode;
		this.text = text;
		this.eventTypeMessage = eventTypeMessage;
	}

	@Column(nullable = false)
	public String getLanguageLocaleCode() {
		return languageLocaleCode;
	}

	public void setLanguageLocaleCode(String languageLocaleCode) {
		this.languageLocaleCode = languageLocaleCode;
	}

	@JdbcTypeCode(Types.CLOB)
	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	@JdbcTypeCode(Types.CLOB)
	public String getEventTypeMessage() {
		return eventTypeMessage;
	}

	public void setEventTypeMessage(String eventTypeMessage) {
		this.eventTypeMessage = eventTypeMessage;
	}
}
