/*
 * Exposes the advanced settings properties file over REST, with separate view and edit
 * permissions. GET returns the current settings, the file text, the config redirect path and two
 * read-only flags. PUT writes the new file text, audits only when the text differs apart from
 * newline style, then applies any change to the config redirect through the grid logic and audits
 * that separately.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditLogger;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.grid.GridActiveCoreLogic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.manager.webserver.api.dto.AdvancedSettingsFileAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;

import java.io.IOException;

import org.springframework.stereotype.Controller;

/**
 * REST API resource for managing the advanced settings file.
 */
@Controller
public class AdvancedSettingsFileResource extends PssSubResource {

  private static final Log LOG = Log.makeLog();

  /**
   * Message keys for redirect failures; grid-logic errors extend ERROR_REDIRECT with the
   * exception's error suffix.
   */
  private static final String ERROR_REDIRECT = "errorRedirect";
  private static final String ERROR_REDIRECT_NO_PATH = "errorRedirectNoPath";

  private final AuditLogger auditLogger;

  protected AdvancedSettingsFileResource(
      AuditLogger auditLogger,
      PssResourceContext resourceContext) {
    super(resourceContext);

    this.auditLogger = auditLogger;
  }

  @GET
  @PssPermissionRequired(PssPermission.ADVANCED_SETTINGS_FILE_VIEW)
  public AdvancedSettingsFileAdto getSettingsFile() {
    try {
      String redirect = OsUtil.getConfigRedirectPath();

      // When a redirect is set, it may be changed only if at most one grid core record exists;
      // without a redirect this check is skipped.
      boolean canModifyRedirect = true;
      if (redirect != null) {
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
          canModifyRedirect = ctxt.db.gridCore.findAll().size() <= 1;
        }
      }

      // Both flags are negated: the redirect is read-only when it cannot be modified, and the file
      // is read-only without the edit permission.
      AdvancedSettingsFileAdto adto = new AdvancedSettingsFileAdto(getLogic().getSettings().get(), redirect,
          !canModifyRedirect, !hasPermission(PssPermission.ADVANCED_SETTINGS_FILE_EDIT));
      adto.fileText = getLogic().getInitSettings().getPropsFileText();
      return adto;

    } catch (IOException e) {
      LOG.error(e, "Error reading advanced settings file");
      throw new PssWebApplicationException("errorReadingAdvancedSettingsFile", e);
    }
  }

  @PUT
  @PssPermissionRequired(PssPermission.ADVANCED_SETTINGS_FILE_EDIT)
  public void editSettings(AdvancedSettingsFileAdto adto) {
    if (adto == null || adto.fileText == null) {
      throw noData();
    }

    try {
      String currentFileText = getSettingsFile().fileText;
      getLogic().getInitSettings().writeNewPropsFile(StringUtil.convertTextNewLines(adto.fileText));
      // Text that differs only in CRLF versus LF line endings is written but not audited.
      if (!StringUtil.equalsIgnoreNewlineStyle(currentFileText, adto.fileText)) {
        auditLogger.log(new AuditEntryBuilder().withAuditSession(getAuditSession()), AuditTemplateType.ADVANCED_SETTINGS_UPDATED);
      }
    } catch (IOException e) {
      LOG.error(e, "Error writing new advanced settings file, %s", adto.fileText);
      throw new PssWebApplicationException("errorWritingNewAdvancedSettingsFile", e);
    }

    redirectConfig(adto.redirectConfigEnabled, adto.redirectConfigPath);
  }

  private void redirectConfig(boolean enabled, String path) {
    String currentRedirect;
    try {
      currentRedirect = OsUtil.getConfigRedirectPath();
    } catch (IOException e) {
      LOG.error(e, "Error reading config redirect path");
      throw new PssWebApplicationException(ERROR_REDIRECT);
    }

    // Nothing is done when disabling with no redirect set, or when enabling with the same path as
    // now.
    if ((!enabled && currentRedirect == null) || (enabled && StringUtil.areEqual(currentRedirect, path))) {
      return;
    }

    // An empty path is rejected only when enabling; when disabling the path is ignored and null is
    // passed on.
    if (enabled && StringUtil.isEmpty(path)) {
      throw new PssWebApplicationException(ERROR_REDIRECT_NO_PATH);
    }

    try {
      getLogic().gridLogic().redirectConfig(enabled ? path : null);
      AuditTemplateType templateType
          = enabled ? AuditTemplateType.SYSTEM_CONFIG_REDIRECT_ENABLED : AuditTemplateType.SYSTEM_CONFIG_REDIRECT_DISABLED;
      Object[] args = enabled ? new String[]{path} : new String[0];
      auditLogger.log(new AuditEntryBuilder().withAuditSession(getAuditSession()), templateType, args);
    } catch (IOException e) {
      LOG.error(e, "Error redirecting config");
      throw new PssWebApplicationException(ERROR_REDIRECT);
    } catch (GridActiveCoreLogic.RedirectConfigException e) {
      LOG.error(e, "Error redirecting config");
      // The exception's args, when present, are passed on as message arguments with its
      // error-specific key.
      if (e.args == null) {
        throw new PssWebApplicationException(ERROR_REDIRECT + e.error);
      } else {
        throw new PssWebApplicationException(ERROR_REDIRECT + e.error, (Object[]) e.args);
      }
    }

  }

}
