package com.albenex.pss.manager.model.delegate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import com.albenex.pss.manager.db.dao.AuditEntryDao;
import com.albenex.pss.manager.db.dao.AuditLogTranslationDao;
import com.albenex.pss.manager.metadata.ReplicationLogic;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.Basestation;
import com.albenex.pss.manager.model.AuditLogTranslation;
import com.albenex.pss.manager.model.PssServerListenerSet;

/**
 * Writes one audit entry with its translations, shared by LogicImpl and the login delegates. Call inside a
 * database context; the caller commits.
 * <p>
 * fixupAuditEntryBeforeSave makes an entry storable (the timestamp and the English text and the originating
 * basestation are NOT NULL columns, and PostgreSQL text cannot hold NUL characters).
 */
public class LogicLoggerDelegate {

	public record LoggerDelegateParams(AuditEntryDao auditEntries, AuditLogTranslationDao auditLogTranslations,
			ReplicationLogic replicationLogic, PssServerListenerSet listeners) {
	}

	public void doLog(AuditEntry entry, List<AuditLogTranslation> translations, boolean triggerMetadataReplication,
			LoggerDelegateParams params) {
		fixupAuditEntryBeforeSave(entry);
		params.auditEntries().save(entry);
		if (translations != null && !translations.isEmpty()) {
			List<AuditLogTranslation> saved = new ArrayList<>(translations.size());
			for (AuditLogTranslation translation : translations) {
				translation.setText(stripNul(translation.getText()));
				translation.setEventTypeMessage(stripNul(translation.getEventTypeMessage()));
				params.auditLogTranslations().save(translation);
				saved.add(translation);
			}
			// the list is joined by the translations' audit_id column, set when the entry is flushed
			entry.setAuditLogTranslations(saved);
		}
		if (triggerMetadataReplication && params.replicationLogic() != null) {
			params.replicationLogic().recordNotifyableChangeAndNotifyVault();
		}
		if (params.listeners() != null) {
			params.listeners().fireAuditEntriesLogged(Collections.singletonList(entry));
		}
	}

	public void fixupAuditEntryBeforeSave(AuditEntry entry) {
		if (entry.getTimestamp() == null) {
			entry.setTimestamp(new Date());
		}
		entry.setText(entry.getText() == null ? "" : stripNul(entry.getText()));
		// an entry written here without an originating basestation comes from this server
		if (entry.getBasestation() == null) {
			entry.setBasestation(Basestation.LOCAL);
		}
		if (entry.getClient() != null) {
			entry.setClient(stripNul(entry.getClient()));
		}
	}

	private static String stripNul(String s) {
		return s == null || s.indexOf('\0') < 0 ? s : s.replace("\0", "");
	}
}
