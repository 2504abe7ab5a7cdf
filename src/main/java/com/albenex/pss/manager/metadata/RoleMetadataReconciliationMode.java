package com.albenex.pss.manager.metadata;

/**
 * How replicated roles are matched with the roles a site already has: by the central server's
 * role id, or by the role's UUID.
 */
public enum RoleMetadataReconciliationMode {
    CENTRAL_ID,
    UUID
}
