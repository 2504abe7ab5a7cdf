package com.albenex.pss.manager.model;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.auth.PssPermissions;
import com.albenex.pss.manager.logic.UserPermissionProvider;

import java.io.Serializable;

/**
 * Computes permissions on every call from the provider; the provider is transient and is null
 * after deserialization.
 */
public class ImportExportConfigAllowedActions implements Serializable {
  private static final long serialVersionUID = 1198591299150295513L;

  transient UserPermissionProvider visit;

  public ImportExportConfigAllowedActions(UserPermissionProvider visit) {
    this.visit = visit;
  }

  private boolean hasPerm(PssPermission perm) {
    return PssPermissions.has(visit, perm);
  }

  /**
   * @return true iff the user is allowed to view the import/export screen
   */
  public boolean canViewConfigExportItems() {
    return hasPerm(PssPermission.IMPORT_EXPORT_CONFIG_VIEW);
  }

  /**
   * @return true iff the user is allowed to import
   */
  public boolean canImport() {
    return hasPerm(PssPermission.IMPORT_EXPORT_CONFIG_IMPORT);
  }

  /**
   * @return true iff the user is allowed to export
   */
  public boolean canExport() {
    return hasPerm(PssPermission.IMPORT_EXPORT_CONFIG_EXPORT);
  }

  /**
   * Builds a compact code from the flags in a fixed order, for example "ve" when the user can view
   * and export but not import.
   */
  public String asString() {
    StringBuilder sb = new StringBuilder(3);

    if (canViewConfigExportItems())
      sb.append("v");
    if (canImport())
      sb.append("i");
    if (canExport())
      sb.append("e");

    return sb.toString();
  }
}
