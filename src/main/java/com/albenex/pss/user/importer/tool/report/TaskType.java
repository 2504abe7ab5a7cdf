package com.albenex.pss.user.importer.tool.report;

/**
 * What a task does to a user or group. Tasks run in this order (creations before the relationship
 * updates that may name the new users or groups).
 */
public enum TaskType {
    CREATE,
    UPDATE,
    UPDATE_RELATIONSHIP,
    DISABLE,
    DELETE,
    NO_CHANGE_NEEDED
}
