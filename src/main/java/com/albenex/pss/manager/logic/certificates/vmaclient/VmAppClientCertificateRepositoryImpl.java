/*
 * Finds the newest usable VMA_CLIENT certificate by opening a database context from the supplied
 * provider and loading every certificate of that type. It keeps only those that are not withdrawn
 * and whose expiry is still in the future. Among those, the latest record creation date wins, and
 * null comes back when none qualifies.
 */
package com.albenex.pss.manager.logic.certificates.vmaclient;

import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.security.StoredCertificate;
import com.albenex.pss.manager.model.security.StoredCertificateType;
import com.albenex.pss.util.DateUtil;

import java.util.Comparator;
import java.util.List;
import java.util.function.Function;

public class VmAppClientCertificateRepositoryImpl implements VmAppClientCertificateRepository {

    private final Function<Boolean, PssHibernateThreadContext> contextProvider;

    public VmAppClientCertificateRepositoryImpl(Function<Boolean, PssHibernateThreadContext> contextProvider) {
        this.contextProvider = contextProvider;
    }

    @Override
    public StoredCertificate getActive() {
        // Try-with-resources closes the context on every return path, including the early null
        // return.
        try (PssHibernateThreadContext context = contextProvider.apply(true)) {
            List<StoredCertificate> certificates = context.db.certificates.findAll(StoredCertificateType.VMA_CLIENT);
            if (certificates == null) {
                return null;
            }

            return certificates.stream()
                    .filter(x -> x.getWithdrawnDate() == null && x.getExpiryDate().isAfter(DateUtil.getInstantMs()))
                    .max(Comparator.comparing(StoredCertificate::getRecordCreatedDate))
                    .orElse(null);
        }
    }
}
