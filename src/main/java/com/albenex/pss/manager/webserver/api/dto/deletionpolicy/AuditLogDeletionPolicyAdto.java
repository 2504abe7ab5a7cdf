/*
 * Holds the audit-log deletion settings as four public fields: two switches, each next to a
 * retention amount, one counted in seconds and one in whole years. toString, equals and hashCode
 * all read the same four fields, so instances with matching settings are equal and hash alike.
 */
package com.albenex.pss.manager.webserver.api.dto.deletionpolicy;

import java.util.Objects;

public class AuditLogDeletionPolicyAdto {

    public boolean deletionPolicyAutoDeleteAuditLogs;
    /**
     * A long, so spans beyond about 68 years of seconds (past the int limit of 2,147,483,647)
     * still fit.
     */
    public long deletionPolicyKeepAuditLogsForSecs;
    public boolean deletionPolicyAutoAnnualDeleteAuditLogs;
    public int deletionPolicyKeepAuditLogsForAtLeastYears;

    @Override
    public String toString() {
        return "AuditLogDeletionPolicyAdto{" +
                "deletionPolicyAutoDeleteAuditLogs=" + deletionPolicyAutoDeleteAuditLogs +
                ", deletionPolicyKeepAuditLogsForSecs=" + deletionPolicyKeepAuditLogsForSecs +
                ", deletionPolicyAutoAnnualDeleteAuditLogs=" + deletionPolicyAutoAnnualDeleteAuditLogs +
                ", deletionPolicyKeepAuditLogsForAtLeastYears=" + deletionPolicyKeepAuditLogsForAtLeastYears +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The pattern check returns false for null and for other types, and binds that; as the
        // class is not final, a subclass instance can still match.
        if (!(o instanceof AuditLogDeletionPolicyAdto that)) {
            return false;
        }
        return deletionPolicyAutoDeleteAuditLogs == that.deletionPolicyAutoDeleteAuditLogs &&
               deletionPolicyKeepAuditLogsForSecs == that.deletionPolicyKeepAuditLogsForSecs &&
               deletionPolicyAutoAnnualDeleteAuditLogs == that.deletionPolicyAutoAnnualDeleteAuditLogs &&
               deletionPolicyKeepAuditLogsForAtLeastYears == that.deletionPolicyKeepAuditLogsForAtLeastYears;
    }

    @Override
    public int hashCode() {
        return Objects.hash(deletionPolicyAutoDeleteAuditLogs, deletionPolicyKeepAuditLogsForSecs, deletionPolicyAutoAnnualDeleteAuditLogs, deletionPolicyKeepAuditLogsForAtLeastYears);
    }
}
