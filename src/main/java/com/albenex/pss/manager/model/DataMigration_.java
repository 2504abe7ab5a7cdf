/*
 * Static JPA metamodel for DataMigration, exposing typed handles for the job name, status, the
 * last processed and final id values, and creation and update times, plus matching name constants
 * for string-based queries. The attribute fields are filled in by the persistence provider at
 * startup and are null before that, while the constants work at any time.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity_;

import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.util.Date;

@StaticMetamodel(DataMigration.class)
public abstract class DataMigration_  extends SerializableHibernateEntity_{

    public static volatile SingularAttribute<DataMigration, String> jobName;
    public static volatile SingularAttribute<DataMigration, DataMigrationStatus> jobStatus;
    /**
     * Both id attributes are Long, so criteria comparisons on them need Long operands.
     */
    public static volatile SingularAttribute<DataMigration, Long> lastProcessedId;
    public static volatile SingularAttribute<DataMigration, Long> finalIdToProcess;
    public static volatile SingularAttribute<DataMigration, Date> createdAt;
    public static volatile SingularAttribute<DataMigration, Date> updatedAt;

    public static final String JOB_NAME = "jobName";
    public static final String JOB_STATUS = "jobStatus";
    public static final String LAST_PROCESSED_ID = "lastProcessedId";
    public static final String FINAL_ID_TO_PROCESS = "finalIdToProcess";
    public static final String CREATED_AT = "createdAt";
    public static final String UPDATED_AT = "updatedAt";

}
