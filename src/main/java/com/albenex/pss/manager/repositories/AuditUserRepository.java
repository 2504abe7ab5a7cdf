/*
 * Repository for audit users that adds a find-or-create lookup from a user-or-group plus a domain
 * user, and setup of built-in audit users.
 */
package com.albenex.pss.manager.repositories;

import com.albenex.pss.manager.model.AuditUser;
import com.albenex.pss.manager.model.DomainUser;
import com.albenex.pss.manager.model.users.PssUserOrGroup;

public interface AuditUserRepository extends EntityRepository<AuditUser> {
  AuditUser findOrCreate(PssUserOrGroup userOrGroup, DomainUser domainUser);

  void initialiseBuiltInAuditUsers();
}
