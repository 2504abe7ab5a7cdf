package com.albenex.pss.manager.webserver.auth;

import com.albenex.pss.manager.logic.authentication.PssSubject;
import com.albenex.pss.manager.model.ApiKey;
import com.albenex.pss.manager.model.AuditUser;
import com.albenex.pss.manager.model.Logic;

/**
 * Called by an API key authenticator once a login has succeeded, so the caller can set up its
 * visit for the audit user, key and subject.
 */
@FunctionalInterface
public interface AuthCallback {
    void action(Logic logic, AuditUser auditUser, ApiKey apiKey, PssSubject subject);
}
