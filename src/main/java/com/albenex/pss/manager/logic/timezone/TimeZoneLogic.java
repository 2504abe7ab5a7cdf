package com.albenex.pss.manager.logic.timezone;

import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.logic.BaseLogic;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.TimeZoneUtil;

import java.time.DateTimeException;
import java.time.ZoneId;

/**
 * Keeps the time zone the server works in (TimeZoneUtil) in step with the time zone stored in the
 * Settings row, and checks time zone names given by clients.
 */
public class TimeZoneLogic extends BaseLogic {

    private static final Log LOG = Log.makeLog();

    public TimeZoneLogic(Logic logic, PssServerListenerSet listeners) {
        super(logic, listeners);
    }

    /**
     * True if the name is a time zone id known to this JVM.
     */
    public static boolean isValidTimeZone(String timeZone) {
        if (StringUtil.isEmpty(timeZone)) {
            return false;
        }
        try {
            ZoneId.of(timeZone);
            return true;
        } catch (DateTimeException e) {
            return false;
        }
    }

    /**
     * Applies the time zone stored in the database, if any, to this server. Only the DB core audits
     * the change, so a grid keeps one entry per change.
     */
    public void synchronizeSystemTimeZoneWithDatabaseTimezone(AuditSession auditSession, boolean dbCore) {
        String dbTimeZone = logic.getSettings().getTimeZone();
        if (StringUtil.isEmpty(dbTimeZone)) {
            return;
        }
        if (!isValidTimeZone(dbTimeZone)) {
            LOG.warn("Ignoring unknown time zone '%s' in the database settings", dbTimeZone);
            return;
        }
        String oldTimeZone = TimeZoneUtil.getZoneIdUncached().toString();
        if (TimeZoneUtil.configure(dbTimeZone)) {
            LOG.info("System time zone changed from %s to %s", oldTimeZone, dbTimeZone);
            if (dbCore) {
                logic.auditLogic().logAudit(AuditEntryBuilder.create(auditSession), AuditTemplateType.TIMEZONE_SETTINGS_UPDATED,
                        oldTimeZone, dbTimeZone);
            }
        }
    }

    public void shutdown() {
        // Nothing is held between calls.
    }
}
