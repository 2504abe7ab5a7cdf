/*
 * Abstract REST sub-resource for listing, creating, editing and deleting temporary access URLs,
 * where subclasses supply which entities are listed, how new ones are set up, which ids are in
 * scope, how changes are audited and the template type. Create and update both pass the incoming
 * DTO through updateAccessUrlFromAdto, which validates it, normalises fields by type and hashes
 * the password. Writes are audited inside the same database context before commit, and the
 * urlsChanged hook runs only after a successful commit. Every returned DTO carries an absolute
 * link built from "/access/" plus the URL's path.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.Credentials;
import com.albenex.pss.manager.model.AuditUser;
import com.albenex.pss.manager.model.Changes;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.TemporaryAccessUrl;
import com.albenex.pss.manager.model.TemporaryAccessUrl.AccessUrlType;
import com.albenex.pss.manager.webserver.api.dto.AccessUrlAdto;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.PasswordStorage;
import com.albenex.pss.util.StringUtil;

import io.swagger.v3.oas.annotations.Hidden;

import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;

import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * REST API resource for managing access urls.
 */
@Hidden
public abstract class AccessUrlsResource extends PssSubResource {

  protected AccessUrlsResource(PssResourceContext resourceContext) {
    super(resourceContext);
  }

  @GET
  public List<AccessUrlAdto> getList() {
    ArrayList<AccessUrlAdto> result = new ArrayList<>();
    for (TemporaryAccessUrl accessUrl : getEntities()) {
      result.add(makeAdto(accessUrl));
    }
    return result;
  }

  @POST
  public AccessUrlAdto addEntry(AccessUrlAdto createAdto) {
    if (createAdto == null) {
      throw noData();
    }

    TemporaryAccessUrl accessUrl = new TemporaryAccessUrl();
    updateAccessUrlFromAdto(accessUrl, createAdto);
    setupNewAccessUrl(accessUrl);
    accessUrl.createPath();

    try (PssHibernateThreadContext ctxt = getLogic().getContext()) {
      auditCreate(name(accessUrl), getLogic().getServerBundle().formatShortDate(accessUrl.getExpiryDate()),
          accessUrl.getUrlPath(), getAffectedUser(ctxt, accessUrl));
      ctxt.db.temporaryAccessUrls.save(accessUrl);
      ctxt.commit();
      urlsChanged();
      return makeAdto(accessUrl);
    }
  }

  @PUT
  @Path("{id:\\d+}")
  public AccessUrlAdto updateEntry(@PathParam("id") long id, AccessUrlAdto updateAdto) {
    if (updateAdto == null) {
      throw noData();
    }

    try (PssHibernateThreadContext ctxt = getLogic().getContext()) {
      TemporaryAccessUrl accessUrl = getUrl(ctxt, id);
      Changes changes = updateAccessUrlFromAdto(accessUrl, updateAdto);
      if (changes.hasChanged()) {
        auditUpdate(name(accessUrl), changes, getAffectedUser(ctxt, accessUrl));
      }
      ctxt.commit();
      if (changes.hasChanged()) {
        urlsChanged();
      }
      return makeAdto(accessUrl);
    }
  }

  @GET
  @Path("template")
  public AccessUrlAdto getTemplate(@QueryParam("title") String title) {
    TemporaryAccessUrl t = new TemporaryAccessUrl();
    t.setType(getTemplateUrlType());
    t.setTitle(StringUtil.defaultIfEmpty(title, ""));
    t.setExpiryDate(Date.from(DateUtil.getInstant().plus(
        getLogic().getSettings().getDefaultAnonymousLinkExpiryTime(), ChronoUnit.SECONDS)));
    t.setRecipientEmail(getLogic().getSettings().getDefaultAnonymousLinkEmail());
    return new AccessUrlAdto(t, null);
  }

  /**
   * Label used in audit entries: custom URLs are named by title, download and incident URLs by
   * recipient email, and any other type by "?".
   */
  private String name(TemporaryAccessUrl url) {
    if (url.isCustom()) {
      return "Custom URL '" + url.getTitle() + "'";
    } else if (url.isExportDownload()) {
      return "Download URL for '" + url.getRecipientEmail() + "'";
    } else if (url.isIncidentAccess()) {
      return "Incident URL for '" + url.getRecipientEmail() + "'";
    } else {
      return "?";
    }
  }

  /**
   * A URL without a recipient email has no affected user; otherwise an audit user is found or
   * created for that email.
   */
  private AuditUser getAffectedUser(PssHibernateThreadContext ctxt, TemporaryAccessUrl url) {
    if (url.getRecipientEmail() == null) {
      return null;
    } else {
      return ctxt.db.auditUsers.findOrCreateForEmail(url.getRecipientEmail());
    }
  }

  /**
   * Requires title, expiryDate and type, each missing one giving its own 400. Non-custom types
   * must have a recipient email and lose any text; custom URLs lose the recipient email. These
   * normalisations are written back into the DTO before the values are applied.
   */
  private Changes updateAccessUrlFromAdto(TemporaryAccessUrl url, AccessUrlAdto adto) {
    if (adto.title == null) {
      throw new WebApplicationException(Response.status(Status.BAD_REQUEST).entity("Title not set").build());
    }
    if (adto.expiryDate == null) {
      throw new WebApplicationException(Response.status(Status.BAD_REQUEST).entity("expiryDate required").build());
    }
    if (adto.type == null) {
      throw new WebApplicationException(Response.status(Status.BAD_REQUEST).entity("Type not set").build());
    }
    if (adto.type != AccessUrlType.CUSTOM) {
      adto.text = null;
    }
    if (adto.type != AccessUrlType.CUSTOM) {
      if (adto.recipientEmail == null) {
        throw new WebApplicationException(Response.status(Status.BAD_REQUEST).entity("recipientEmail required").build());
      }
    } else {
      adto.recipientEmail = null;
    }

    // The password is trimmed first. Blank becomes null and clears the password, the
    // "-(noChange)-" marker keeps the entity's current hash, and any other value is hashed as
    // anonymous-user credentials.
    String passwordHash = StringUtil.trimToNull(adto.password);
    if ("-(noChange)-".equals(passwordHash)) {
      passwordHash = url.getPasswordHash();
    } else if (passwordHash != null) {
      passwordHash = PasswordStorage.createPasswordHash(Credentials.forAnonymousAppUser(passwordHash.toCharArray()));
    }
    
    return url.setNewValues(adto.type, adto.title, adto.expiryDate, adto.recipientEmail,
        adto.text, passwordHash);
  }

  @DELETE
  @Path("{id:\\d+}")
  public void deleteEntry(@PathParam("id") long id) {
    // The audit runs before the delete because it reads the name and recipient from the entity.
    try (PssHibernateThreadContext ctxt = getLogic().getContext()) {
      TemporaryAccessUrl accessUrl = getUrl(ctxt, id);
      auditDelete(name(accessUrl), getAffectedUser(ctxt, accessUrl));
      ctxt.db.temporaryAccessUrls.delete(accessUrl);
      ctxt.commit();
      urlsChanged();
    }
  }

  /**
   * Missing and out-of-scope ids both give 404, so a caller cannot tell them apart.
   */
  private TemporaryAccessUrl getUrl(PssHibernateThreadContext ctxt, long id) {
    TemporaryAccessUrl accessUrl = ctxt.db.temporaryAccessUrls.getById(id);
    if (accessUrl == null) {
      throw new WebApplicationException(Status.NOT_FOUND);
    }
    if (!isInScope(accessUrl)) {
      throw new WebApplicationException(Status.NOT_FOUND);
    }
    return accessUrl;
  }

  public AccessUrlAdto makeAdto(TemporaryAccessUrl accessUrl) {
    String url = makeAbsoluteUrl("/access/" + accessUrl.getUrlPath());
    return new AccessUrlAdto(accessUrl, url);
  }

  protected String makeAbsoluteUrl(String path) {
    return getLogic().getWebServerController().getServerUri(path);
  }

  protected abstract List<TemporaryAccessUrl> getEntities();

  protected abstract void setupNewAccessUrl(TemporaryAccessUrl accessUrl);

  protected abstract boolean isInScope(TemporaryAccessUrl accessUrl);

  protected abstract void auditCreate(String name, String expiryDate, String urlPath, AuditUser affectedUser);

  protected abstract void auditUpdate(String name, Changes changes, AuditUser affectedUser);

  protected abstract void auditDelete(String name, AuditUser affectedUser);

  protected abstract AccessUrlType getTemplateUrlType();

  /**
   * Default does nothing; subclasses can override it to react after a committed create, change or
   * delete.
   */
  protected void urlsChanged() {
  }

}
