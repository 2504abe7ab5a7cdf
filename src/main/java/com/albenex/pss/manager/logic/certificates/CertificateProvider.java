/*
 * Lists the stored root certificates of one or more certificate types, querying the database in a
 * read-only context that is opened and closed on each call.
 */
package com.albenex.pss.manager.logic.certificates;

import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.security.StoredCertificate;
import com.albenex.pss.manager.model.security.StoredCertificateType;
import com.albenex.pss.manager.repositories.PssDatabaseContextProvider;

import java.util.List;
import java.util.Set;

public class CertificateProvider {
	private final Set<StoredCertificateType> types;

	private final PssDatabaseContextProvider databaseProvider;

	public CertificateProvider(StoredCertificateType type, PssDatabaseContextProvider databaseProvider) {
		// Wraps the single type in an immutable one-element set.
		this(Set.of(type), databaseProvider);
	}

	public CertificateProvider(Set<StoredCertificateType> types, PssDatabaseContextProvider databaseProvider) {
		this.types = types;
		this.databaseProvider = databaseProvider;
	}

	public List<StoredCertificate> getList() {
		// try-with-resources closes the context even when the query throws.
		try (PssHibernateThreadContext ctxt = databaseProvider.getReadOnlyContext()) {
			return ctxt.db.certificates.findAllRoot(types, false);
		}
	}
}
