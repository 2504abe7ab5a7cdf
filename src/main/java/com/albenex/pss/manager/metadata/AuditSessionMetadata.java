/*
 * Serializable record of an audit session: the user details come from AuditUserMetadata, and this
 * class adds only the client string.
 */
package com.albenex.pss.manager.metadata;

import com.albenex.pss.manager.model.AuditSession;

import java.io.Serializable;

public class AuditSessionMetadata extends AuditUserMetadata implements Serializable {
    private static final long serialVersionUID = -3087674315894641663L;

    private String client;

    protected AuditSessionMetadata() {
    }

    /**
     * A null session gives a null client and passes a null user up, which the parent records as
     * the system user.
     */
    public AuditSessionMetadata(AuditSession auditSession) {
        super(auditSession == null ? null : auditSession.getUser());
        this.client = auditSession == null ? null : auditSession.getClient();
    }

    public String getClient() {
        return this.client;
    }
}
