/*
 * Creates a CsrSignerDbHandler bound to a type and issuer, giving each handler a new
 * PssDatabaseContextProviderImpl over the shared Logic.
 */
package com.albenex.pss.manager.logic.certificates.signing;

import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.security.StoredCertificate;
import com.albenex.pss.manager.model.security.StoredCertificateType;
import com.albenex.pss.manager.repositories.PssDatabaseContextProviderImpl;

public class CsrSignerDbHandlerFactory {

    private final Logic logic;

    public CsrSignerDbHandlerFactory(Logic logic) {
        this.logic = logic;
    }

    public CsrSignerDbHandler get(StoredCertificateType type, StoredCertificate issuer) {
        return new CsrSignerDbHandler(new PssDatabaseContextProviderImpl(logic), type, issuer);
    }
}
