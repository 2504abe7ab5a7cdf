/*
 * Hands out Hibernate thread contexts: a default one, a read-only one, and an outer one whose
 * transaction creation the caller chooses.
 */
package com.albenex.pss.manager.repositories;

import com.albenex.pss.manager.model.PssHibernateThreadContext;

public interface PssDatabaseContextProvider {

    PssHibernateThreadContext getContext();

    PssHibernateThreadContext getReadOnlyContext();

    PssHibernateThreadContext getOuterContext(boolean createNewTransaction);
}
