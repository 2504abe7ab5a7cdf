/*
 * Declares no members, so it behaves exactly like CoreDatabaseEntityRegistry.
 */
package com.albenex.pss.manager.hibernate;

public class AuditDatabaseEntityRegistry extends CoreDatabaseEntityRegistry {
}
