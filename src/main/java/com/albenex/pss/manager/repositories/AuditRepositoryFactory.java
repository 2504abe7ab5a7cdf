package com.albenex.pss.manager.repositories;

import com.albenex.pss.manager.hibernate.HibernateAuditBaseStationReadRepository;
import com.albenex.pss.manager.hibernate.HibernateAuditLocationReadRepository;
import com.albenex.pss.manager.hibernate.HibernateAuditReadRepository;
import com.albenex.pss.manager.model.AuditHibernateThreadContext;

import java.io.Closeable;
import java.util.function.Consumer;

import org.springframework.stereotype.Component;

/**
 * Builds audit read repositories on read-only audit contexts from the provider. The create methods
 * fetch a fresh context per repository and pass true to it. SharedAuditContext instead holds one
 * context for several repositories, passes false, and closes that context itself.
 */
@Component
public class AuditRepositoryFactory {
    private final AuditDatabaseContextProvider contextProvider;

    public AuditRepositoryFactory(AuditDatabaseContextProvider contextProvider) {
        this.contextProvider = contextProvider;
    }

    /**
     * Each call fetches its own read-only context, so two repositories made here do not share one.
     */
    public AuditReadRepository createReadRepository() {
        AuditHibernateThreadContext context = contextProvider.getReadOnlyContext();
        return new HibernateAuditReadRepository(context, true);
    }
    public AuditBaseStationReadRepository createBaseStationReadRepository() {
        AuditHibernateThreadContext context = contextProvider.getReadOnlyContext();
        return new HibernateAuditBaseStationReadRepository(context, true);
    }

    /**
     * The returned object must be closed by the caller; its close() closes the shared context that
     * all repositories it hands out use.
     */
    public SharedAuditContext toFactoryWithSharedReadOnlyContext() {
        return new SharedAuditContext(contextProvider.getReadOnlyContext());
    }

    /**
     * Only reachable through toFactoryWithSharedReadOnlyContext, because the constructor is
     * private.
     */
    public static class SharedAuditContext implements Closeable {
        private final AuditHibernateThreadContext context;

        private SharedAuditContext(AuditHibernateThreadContext context) {
            this.context = context;
        }

        /**
         * Passes false, unlike createReadRepository, while close() below is what closes the shared
         * context.
         */
        public AuditReadRepository auditRead() {
            return new HibernateAuditReadRepository(context, false);
        }

        public AuditBaseStationReadRepository auditBaseStationRead() {
            return new HibernateAuditBaseStationReadRepository(context, false);
        }

        public AuditLocationReadRepository auditLocationRead() {
            return new HibernateAuditLocationReadRepository(context, false);
        }

        /**
         * Runs the action directly on the shared context, on the calling thread, with no commit or
         * close around it.
         */
        public void execute(Consumer<AuditHibernateThreadContext> action) {
            action.accept(context);
        }

        @Override
        public void close() {
            context.close();
        }
    }
}
