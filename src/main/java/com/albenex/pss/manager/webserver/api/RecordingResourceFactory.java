package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.audit.AuditLogger;
import com.albenex.pss.manager.repositories.EntityRepositoryFactory;

import java.util.UUID;

import org.springframework.stereotype.Component;

/**
 *
 * This factory can be used by parent resources to create instances of the {@link RecordingResource}
 *
 */
@Component
public class RecordingResourceFactory {

    private final AuditLogger auditLogger;
    private final EntityRepositoryFactory entityRepositoryFactory;

    /**
     * Constructor
     *
     * @param auditLogger the audit logger
     * @param entityRepositoryFactory the repository factory
     */
    public RecordingResourceFactory(AuditLogger auditLogger, EntityRepositoryFactory entityRepositoryFactory) {
        this.auditLogger = auditLogger;
        this.entityRepositoryFactory = entityRepositoryFactory;
    }

    /**
     * Create a new {@link RecordingResource} instance
     *
     * @param resourceContext the resource context
     * @param recordingId the id of the recording to be accessed
     * @return a new {@link RecordingResource} instance
     */
    public RecordingResource create(PssResourceContext resourceContext, UUID recordingId) {
        // A new resource is created per call, bound to a single recording id; the factory only
        // holds the shared dependencies.
        return new RecordingResource(resourceContext, auditLogger, entityRepositoryFactory, recordingId);
    }
}
