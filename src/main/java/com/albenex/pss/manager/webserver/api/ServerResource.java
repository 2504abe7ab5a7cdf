/*
 * Exposes server-level operations as POST endpoints under /server, each gated by a
 * PssPermissionRequired annotation: an audited restart, a health check that answers 410 Gone
 * unless the health-check script is enabled in the init settings, a trigger for an early database
 * backup, and two feed subscriptions. A subscribe request names a feedId; the endpoint looks up
 * that FeedController, builds a subscription bound to the shared Logic, registers it with the
 * controller and returns its id so the client can match later feed events. Licence endpoints are
 * served by a LicencesResource created per request.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditLogger;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.webserver.api.dto.CreateSubscriptionRequestAdto;
import com.albenex.pss.manager.webserver.api.dto.CreateSubscriptionResponseAdto;
import com.albenex.pss.manager.webserver.api.feed.FeedController;
import com.albenex.pss.manager.webserver.api.feed.FeedLogicSubscription;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;

import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

import org.springframework.stereotype.Controller;

@Controller
@Path("/server")
public class ServerResource extends PssRootResource {
  
  private final AuditLogger auditLogger;

  public ServerResource(AuditLogger auditLogger) {
    this.auditLogger = auditLogger;
  }

  @POST
  @Path("restart")
  @PssPermissionRequired(PssPermission.SERVER_RESTART)
  public void restartServer() {
    try {
      // The audit entry is written before restart is called, so the restart is recorded even if
      // restarting fails.
      auditLogger.log(new AuditEntryBuilder().<AuditEntryBuilder>withAuditSession(getAuditSession()), AuditTemplateType.APPLICATION_RESTART);
      getLogic().restart();
    } catch (Exception e) {
      // A failure in either the audit write or the restart reaches the client only as the message
      // key errorGenericRestartingServer; the caught exception is not passed on.
      throw new PssWebApplicationException("errorGenericRestartingServer");
    }
  }

  @POST
  @Path("healthCheck")
  @PssPermissionRequired(PssPermission.SERVER_RESTART)
  @Deprecated(since="26.2.0", forRemoval = true)
  public void checkSystemHealth() {
    if (!getLogic().getInitSettings().isHealthCheckScriptEnabled()) {
      throw new WebApplicationException("Custom health check endpoint is deprecated", Response.Status.GONE);
    }
    getLogic().systemHealthCheckLogic().runHealthCheckOnce();
  }

  @POST
  @Path("status/backup/subscribe")
  @PssPermissionRequired(PssPermission.BACKUPS_SETTINGS_VIEW)
  public CreateSubscriptionResponseAdto backupStatusSubscribe(CreateSubscriptionRequestAdto data) {
    // A missing request body is rejected before any feed lookup or subscription is created.
    if (data == null) {
      throw noData();
    }
    FeedController controller = getFeedController(data.feedId);
    BackupStatusSubscription subscription = FeedLogicSubscription
        .create(token -> new BackupStatusSubscription(token, controller, getLogic()));
    // The id is read only after the subscription is added to the controller;
    // SiteConnectionStatusSubscription's id stays 0 until setId is called.
    controller.addSubscription(subscription);

    return new CreateSubscriptionResponseAdto(subscription.getId());

  }

  @POST
  @Path("status/backup/initiate")
  @PssPermissionRequired(PssPermission.BACKUPS_SETTINGS_INITIATE)
  public void initiateImmediateDatabaseBackup() {
    getLogic().backupsLogic().requestEarlyBackup();
  }
  
  @POST
  @Path("status/siteConnection/subscribe")
  @PssPermissionRequired(PssPermission.SITE_MANAGER_SETTINGS_VIEW)
  public CreateSubscriptionResponseAdto siteConnectionStatusSubscribe(CreateSubscriptionRequestAdto data) {
    if (data == null) {
      throw noData();
    }
    FeedController controller = getFeedController(data.feedId);
    // create registers the subscription as a VDS listener before it joins the feed, so a status
    // update can arrive and trigger the feed during this gap.
    SiteConnectionStatusSubscription subscription = SiteConnectionStatusSubscription.create(controller, getLogic());
    controller.addSubscription(subscription);

    return new CreateSubscriptionResponseAdto(subscription.getId());

  }
  
  @Path("licences")
  public LicencesResource getLicences() {
    return new LicencesResource(getResourceContext());
  }

}
