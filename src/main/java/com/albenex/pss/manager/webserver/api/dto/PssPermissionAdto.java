/*
 * Converts a PssPermission into a flat API object in which category, action and relationship are
 * reduced to their string ids, along with whether the permission is assignable and, optionally,
 * the roles that granted it.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.auth.PssPermission;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

public class PssPermissionAdto {
   @Schema(description = "Unique identification")
   public int id;
   @Schema(description = "Permission description")
   public String description;
   @Schema(description = "Permission category")
   public String category;
   @Schema(description = "Permission display order")
   public int displayOrder;
   @Schema(description = "Permission action")
   public String action;
   @Schema(description = "Relationship")
   public String relationship;
   @Schema(description = "Is permission assignable")
   public boolean assignable;
   @Schema(description = "Is permission for an advanced only feature")
   public boolean advOnly;
   @ArraySchema(schema = @Schema(implementation = PssRoleSummaryAdto.class, description = "Source roles that led to the user/group having this permission"))
   public List<PssRoleSummaryAdto> sourceRoles;

   /**
    * Leaves every field at its Java default, so id and displayOrder are 0 and the strings and
    * sourceRoles are null.
    */
   protected PssPermissionAdto() {
   }

   public PssPermissionAdto(PssPermission perm, boolean assignable) {
      // Passes null for sourceRoles, so permissions built this way carry no source role list at
      // all rather than an empty one.
      this(perm, assignable, null);
   }

   public PssPermissionAdto(PssPermission perm, boolean assignable, List<PssRoleSummaryAdto> sourceRoles) {
      this.id = perm.dbOrdinal;
      this.description = perm.getDescription();
      // Category is dereferenced without a null check, so the permission must have one, while
      // action and relationship below may be null and then become null ids.
      this.category = perm.getCategory().getId();
      this.displayOrder = perm.getDisplayOrder();
      this.action = perm.getAction() == null ? null : perm.getAction().getId();
      this.relationship = perm.getRelationship() == null ? null : perm.getRelationship().getId();
      this.assignable = assignable;
      this.advOnly = perm.isAdvancedOnly();
      // The caller's list is stored by reference, so changes made to it later show up in this
      // object.
      this.sourceRoles = sourceRoles;
   }
}
