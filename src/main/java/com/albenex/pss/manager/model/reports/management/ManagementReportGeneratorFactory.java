/*
 * Spring component that holds the two repository factories, so callers need only supply a time
 * range to get a ManagementReportGenerator.
 */
package com.albenex.pss.manager.model.reports.management;

import com.albenex.pss.manager.repositories.AuditRepositoryFactory;
import com.albenex.pss.manager.repositories.EntityRepositoryFactory;

import java.util.Date;

import org.springframework.stereotype.Component;

@Component
public class ManagementReportGeneratorFactory
{
    private final EntityRepositoryFactory entityRepositoryFactory;
    private final AuditRepositoryFactory auditRepositoryFactory;

    public ManagementReportGeneratorFactory(EntityRepositoryFactory entityRepositoryFactory, AuditRepositoryFactory auditRepositoryFactory)
    {
        this.entityRepositoryFactory = entityRepositoryFactory;
        this.auditRepositoryFactory = auditRepositoryFactory;
    }

    /**
     * Returns a new generator on each call; nothing is cached, so generators for different ranges
     * share no state.
     */
    public ManagementReportGenerator create(Date startTime, Date endTime)
    {
        return new ManagementReportGenerator(entityRepositoryFactory, auditRepositoryFactory, startTime, endTime);
    }
}
