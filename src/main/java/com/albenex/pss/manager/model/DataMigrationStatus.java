/*
 * States of a data migration job, the type held by DataMigration's jobStatus attribute.
 */
package com.albenex.pss.manager.model;

public enum DataMigrationStatus {

    NOT_STARTED,

    IN_PROGRESS,

    READY_FOR_COMPLETION,

    COMPLETED,

    FAILED

}
