package com.albenex.pss.manager.util;

import com.albenex.pss.i18n.AuditUiBundle;
import com.albenex.pss.manager.model.AuditEntry;

import java.util.Map;

/**
 * Reads audit event types back from the names shown to users, which may be translated.
 */
public class EventTypeUtil {

    /**
     * The event type whose name, or translated name in the locale, is the given text (ignoring
     * case); null if none is.
     */
    public static AuditEntry.EventType getEventTypeForTranslatedEventTypeName(String localeCode, String name) {
        if (name == null) {
            return null;
        }
        String text = name.trim();
        Map<String, String> translations = localeCode == null ? null : AuditUiBundle.getTranslations(localeCode);
        if (translations != null) {
            for (AuditEntry.EventType eventType : AuditEntry.EventType.values()) {
                String t = translations.get(eventType.name());
                if (t != null && t.equalsIgnoreCase(text)) {
                    return eventType;
                }
            }
        }
        for (AuditEntry.EventType eventType : AuditEntry.EventType.values()) {
            if (eventType.name().equalsIgnoreCase(text)) {
                return eventType;
            }
        }
        return null;
    }
}
