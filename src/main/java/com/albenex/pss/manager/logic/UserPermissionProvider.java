/*
 * Answers permission questions for the current user: global permissions, per-object action rights,
 * and who is logged in. Defaults report isCvmPassthroughAuth false and PssRole.MAX_ASSIGNMENT_TIER
 * as the lowest assignable tier.
 */
package com.albenex.pss.manager.logic;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.authentication.PssLoggedInUser;
import com.albenex.pss.manager.model.users.PssRole;

public interface UserPermissionProvider
{
  boolean hasPermission(PssPermission permission);
  
  boolean hasSpecificPermission(SpecificActionPermission.ObjectType objectType, long objectId, SpecificActionPermission.ActionType actionType);
  
  PssLoggedInUser getLoggedInUser();
  
  default boolean isCvmPassthroughAuth()
  {
    return false;
  }
  
  default int getLowestAssignableRoleTier()
  {
    return PssRole.MAX_ASSIGNMENT_TIER;
  }
}
