/*
 * Runs audit log partition creation once a day, but only where the grid distinguisher reports the
 * database core, and only when the partitioning condition registered this configuration. Each run
 * builds a fresh creator for the current database type. It hands that creator a supplier of
 * database contexts and today's date.
 */
package com.albenex.pss.manager.db.partitioning.auditlog;

import com.albenex.pss.database.hibernate.DatabaseType;
import com.albenex.pss.manager.repositories.PssDatabaseContextProvider;
import com.albenex.pss.spring.ProvidersConfiguration;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.Scheduled;

/**
 * Scheduler for creating audit log partitions daily at 5 AM.
 */
@Configuration
@Conditional(AuditLogPartitioningEnabledCondition.class)
public class AuditLogPartitionScheduler {
    private static final Log LOG = Log.makeLog();

    private final PssDatabaseContextProvider databaseContextProvider;
    private final AuditLogPartitionCreatorFactory partitionCreatorFactory;
    private final ProvidersConfiguration.GridDbCoreDistinguisher gridDbCoreDistinguisher;

    @Autowired
    public AuditLogPartitionScheduler(PssDatabaseContextProvider databaseContextProvider,
                                      ProvidersConfiguration.GridDbCoreDistinguisher gridDbCoreDistinguisher) {
        this.databaseContextProvider = databaseContextProvider;
        this.gridDbCoreDistinguisher = gridDbCoreDistinguisher;
        this.partitionCreatorFactory = new AuditLogPartitionCreatorFactory();
    }

    /**
     * Lets a caller supply its own creator factory instead of the default one built by the
     * autowired constructor.
     */
    AuditLogPartitionScheduler(PssDatabaseContextProvider databaseContextProvider,
                               AuditLogPartitionCreatorFactory partitionCreatorFactory, 
                               ProvidersConfiguration.GridDbCoreDistinguisher gridDbCoreDistinguisher) {
        this.databaseContextProvider = databaseContextProvider;
        this.gridDbCoreDistinguisher = gridDbCoreDistinguisher;
        this.partitionCreatorFactory = partitionCreatorFactory;
    }

    /**
     * Spring six-field cron: second 0, minute 0, hour 5, every day.
     */
    @Scheduled(cron = "0 0 5 * * *")
    public void triggerPartitionCreation() {
        // Non-core instances return at once, so partition DDL runs only where isDbCore is true.
        if (!gridDbCoreDistinguisher.isDbCore()) {
            return;
        }

        AuditLogPartitionCreator partitionCreator = partitionCreatorFactory.create(DatabaseType.get());
        
        // Any failure, including AuditLogPartitioningException, is logged and swallowed, so the
        // scheduler keeps running and the next daily run tries again.
        try {
            partitionCreator.createPartitions(databaseContextProvider::getContext, DateUtil.getLocalDate());
        } catch (Exception e) {
            LOG.error("Error creating partitions: " + e.getMessage(), e);
        }
    }
}
