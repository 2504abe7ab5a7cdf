/*
 * Serves the REST endpoints under /sites for remote site accounts: reading, listing, creating,
 * updating and soft-deleting them, requesting edge-controller firmware upgrades, pushing or
 * downloading network and Wi-Fi configuration, and opening live feed subscriptions. Each per-site
 * endpoint looks the site up through the VDS site manager and resolves
 * VdsSiteAccountAllowedActions for the caller's visit before acting. Upgrades and configuration
 * changes are built as PlatformChangeRequest objects and signed by the platform logic. The signed
 * request is either submitted over the site's live client session or returned as a .plcr file
 * download. Feed subscriptions keep per-subscriber snapshots and turn site change callbacks into
 * delta events.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditLogger;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.auth.Credentials;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.logic.device.DeviceImageHwRequirements;
import com.albenex.pss.manager.logic.device.DeviceImageLogic;
import com.albenex.pss.manager.logic.vds.VdsClientEventResponse;
import com.albenex.pss.manager.logic.vds.VdsClientSession;
import com.albenex.pss.manager.logic.vds.VdsSiteController;
import com.albenex.pss.manager.logic.vds.VdsSiteManager;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditLog;
import com.albenex.pss.manager.model.ConfigIncludeOption;
import com.albenex.pss.manager.model.DeviceImage;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.deviceImages.DeviceImageFile;
import com.albenex.pss.manager.model.deviceImages.AlbenexDeviceImageFile;
import com.albenex.pss.manager.model.vds.VdsSiteAccount;
import com.albenex.pss.manager.model.vds.VdsSiteBandwidthRule;
import com.albenex.pss.manager.model.vds.VdsSiteExport;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.manager.webserver.api.dto.CreateSubscriptionRequestAdto;
import com.albenex.pss.manager.webserver.api.dto.CreateSubscriptionResponseAdto;
import com.albenex.pss.manager.webserver.api.dto.DeviceImageAdto;
import com.albenex.pss.manager.webserver.api.dto.EdgeControllersettingsAdto;
import com.albenex.pss.manager.webserver.api.dto.FeedEventAdto;
import com.albenex.pss.manager.webserver.api.dto.UpgradeRequestAdto;
import com.albenex.pss.manager.webserver.api.dto.VdsSiteAccountAdto;
import com.albenex.pss.manager.webserver.api.feed.FeedController;
import com.albenex.pss.manager.webserver.api.feed.FeedLogicSubscription;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.manager.webserver.auth.PssVisit;
import com.albenex.pss.platform.PlatformChangeRequest;
import com.albenex.pss.platform.PlatformChangeRequestEnvelope;
import com.albenex.pss.platform.PlatformChangeRequestSubmission;
import com.albenex.pss.platform.changes.Command;
import com.albenex.pss.platform.changes.FirmwareUpgrade;
import com.albenex.pss.platform.changes.SiteSettings;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.json.Transport;
import com.google.gson.Gson;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.time.temporal.TemporalAmount;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.springframework.stereotype.Controller;

/**
 * JAX-RS resource rooted at /sites; the class-level annotation requires VDS_SITE_LIST, and several
 * methods name further permissions of their own.
 */
@Controller
@Path("/sites")
@PssPermissionRequired(PssPermission.VDS_SITE_LIST)
public class VdsSiteAccountsResource extends PssRootResource
{
    private static final Log LOG = Log.makeLog();
    /**
     * Ten-second bound passed to initiateUpgrade, used both for firmware upgrade requests and for
     * configuration pushes to a connected site.
     */
    private final static long MAX_UPGRADE_REQUEST_TIME_MS = 10000L;
    /**
     * Used only by deleteSiteAccount; the create and update paths audit through the logic's audit
     * facility instead.
     */
    private final AuditLogger auditLogger;

    public VdsSiteAccountsResource(AuditLogger auditLogger)
    {
        this.auditLogger = auditLogger;
    }

    /**
     * Fails with 404 when the site id is unknown and with 403 when the site is hidden from the
     * caller; otherwise returns the full, non-summary DTO.
     */
    @GET
    @Path("/{siteId:\\d+}")
    public VdsSiteAccountAdto getSiteAccount(@PathParam("siteId") long siteId)
    {
        VdsSiteController site = getSite(siteId);
        return createAdto(getLogic(), site, getAllowedActionAndVerify(site));
    }

    /**
     * Resolves the caller's allowed actions for the site through getAllowedActionsForVisibleSite,
     * which already maps a null site to 404 and a hidden site to 403, and returns them for the
     * response DTO.
     */
    private VdsSiteAccountAllowedActions getAllowedActionAndVerify(VdsSiteController site)
    {
        VdsSiteAccountAllowedActions allowedActions = getAllowedActionsForVisibleSite(site);
        if (!allowedActions.isVisible())
        {
            throw new WebApplicationException(Response.Status.FORBIDDEN);
        }
        return allowedActions;
    }

    /**
     * Returns a blank account used to prefill a creation form; the allowed actions are built with
     * no site, and the global auto-fetch settings supply the defaults, with the metadata flag
     * mapped to ON or OFF.
     */
    @GET
    @Path("/template")
    public VdsSiteAccountAdto getTemplateSiteAccount()
    {
        Logic logic = getLogic();
        VdsSiteAccountAllowedActions allowedActions = new VdsSiteAccountAllowedActions(null, this.getVisit());
        return VdsSiteAccountAdto.makeTemplate(
                logic.getSettings().getVdsAutoFetchFootage(),
                logic.getSettings().getVdsAutoFetchMetadata()
                        ? VdsSiteAccount.MetadataFetchMode.ON
                        : VdsSiteAccount.MetadataFetchMode.OFF,
                allowedActions);
    }

    /**
     * Creation is an update with no site id; updateAccount takes the creation branch when no
     * existing account is found.
     */
    @POST
    public VdsSiteAccountAdto createSiteAccount(VdsSiteAccountAdto adto)
    {
        return updateAccount(null, adto);
    }

    @PUT
    @Path("/{siteId:\\d+}")
    public VdsSiteAccountAdto updateSiteAccount(@PathParam("siteId") long siteId, VdsSiteAccountAdto adto)
    {
        return updateAccount(siteId, adto);
    }

    /**
     * Soft delete: the account is marked DELETED and persisted, not removed, so the row and its id
     * remain.
     */
    @DELETE
    @Path("/{siteId:\\d+}")
    public void deleteSiteAccount(@PathParam("siteId") long siteId)
    {
        VdsSiteController site = getSite(siteId);
        if (!getAllowedActionsForVisibleSite(site).canDelete())
        {
            throw new WebApplicationException(Response.Status.FORBIDDEN);
        }
        // A repeated DELETE on an already deleted site returns successfully without persisting
        // again and without writing a second audit entry.
        if (site.getAccount().isDeleted())
        {
            return;
        }
        // The copy constructor does not carry the id, so copyIdFrom is needed for updateVdsSite to
        // treat this as the existing account rather than a new one.
        VdsSiteAccount siteAccount = new VdsSiteAccount(site.getAccount());
        siteAccount.copyIdFrom(site.getAccount());
        siteAccount.setState(VdsSiteAccount.VdsSiteState.DELETED);

        getLogic().updateVdsSite(siteAccount, false, getAuditSession());
        // The audit entry is written only after the state change was persisted, using the name
        // from the controller's current account.
        auditLogger.log(new AuditEntryBuilder().withAuditSession(getAuditSession()), AuditTemplateType.SITE_DELETE, site.getAccount().getName());
    }

    /**
     * Shared by create (siteId null) and update; validates, builds or mutates the entity, records
     * an audit diff, persists it and returns a fresh DTO read back from the site manager.
     */
    private VdsSiteAccountAdto updateAccount(Long siteId, VdsSiteAccountAdto adto)
    {
        // The edit right is evaluated without a site, so it is a general permission check rather
        // than a per-site one.
        VdsSiteAccountAllowedActions allowedActions = new VdsSiteAccountAllowedActions(null, getVisit());
        if (!allowedActions.canEdit())
        {
            throw new WebApplicationException(Response.Status.FORBIDDEN);
        }
        if (adto == null)
        {
            throw new WebApplicationException(Response.Status.BAD_REQUEST);
        }
        VdsSiteAccount siteAccount;
        VdsSiteBandwidthRule bandwidthRule;
        // Only lookups happen inside this read-only context; it is closed before the entity is
        // mutated and saved through updateVdsSite.
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext())
        {
            // Check duplicate identifier
            VdsSiteAccount accountWithSameIdentifier = ctxt.db.vdsSiteAccounts.find(adto.identifier);
            // Example: updating site 7 with an identifier already owned by site 9 is rejected,
            // reusing site 7's own identifier passes, and on creation any existing owner of the
            // identifier is a conflict.
            if (accountWithSameIdentifier != null && (siteId == null || siteId.longValue() != accountWithSameIdentifier.getId().longValue()))
            {
                throw new PssWebApplicationException("errorSiteDuplicateIdentifier");
            }
            // A siteId that matches no row leaves siteAccount null, so the request then goes
            // through the creation branch below.
            siteAccount = siteId != null ? ctxt.db.vdsSiteAccounts.find(siteId.longValue()) : null;
            if (adto.bandwidthRuleId != null)
            {
                bandwidthRule = ctxt.db.vdsSiteBandwidthRules.getById(adto.bandwidthRuleId);
            }
            else
            {
                bandwidthRule = null;
            }
        }
        // A new credential is built only when isPasswordUpdated accepts the submitted value;
        // otherwise null is passed on, both to the constructor check below and to update.
        Credentials newPassword = null;
        if (isPasswordUpdated(adto.password))
        {
            newPassword = Credentials.forAppUser(adto.identifier, adto.password.toCharArray());
        }
        Gson gson = MetadataGsonBuilder.createAuditGson();
        // The clone is rebuilt from the entity's JSON form before any mutation, so auditDifference
        // can compare the old state with the new one even though siteAccount is modified in place.
        VdsSiteAccount siteAccountClone = siteAccount != null ? gson.fromJson(gson.toJson(siteAccount), VdsSiteAccount.class) : null;
        if (siteAccount == null)
        {
            // A new account cannot be created without a password and an auto-fetch footage mode;
            // either missing yields 400.
            if (newPassword == null || adto.autoFetchFootageMode == null)
            {
                throw new WebApplicationException(Response.Status.BAD_REQUEST);
            }
            siteAccount = new VdsSiteAccount(
                    null,
                    adto.identifier,
                    adto.name,
                    newPassword,
                    adto.state);
            siteAccount.setAutoFetchFootageMode(adto.autoFetchFootageMode);
            siteAccount.setSiteSecret(adto.siteSecret);
            siteAccount.setBandwidthRule(bandwidthRule);
            // An absent deleteFootageAfterUpload value defaults to false for new accounts.
            siteAccount.setDeleteFootageAfterUpload(adto.deleteFootageAfterUpload != null ? adto.deleteFootageAfterUpload : false);
            siteAccount.setMetadataFetchMode(adto.metadataFetchMode);

            // The old-state argument is null here, so the audit diff records every field of the
            // new account.
            getLogic().auditLogic().auditDifference(siteAccountClone, siteAccount, getAuditSession(), AuditEntry.EventType.SITE_CREATE, UiBundle.Key.AuditCreateNewSite, adto.name);
        }
        else
        {
            // The argument before siteSecret is true only when the request carried a secret, which
            // tells update whether the secret value is to be applied.
            siteAccount.update(
                    null,
                    false,
                    adto.identifier,
                    newPassword,
                    adto.name,
                    adto.state,
                    adto.autoFetchFootageMode,
                    adto.deleteFootageAfterUpload,
                    true,
                    bandwidthRule,
                    adto.siteSecret != null,
                    adto.siteSecret,
                    adto.metadataFetchMode);
            getLogic().auditLogic().auditDifference(siteAccountClone, siteAccount, getAuditSession(), AuditEntry.EventType.SITE_UPDATE, UiBundle.Key.AuditUpdateSite, adto.name);
        }
        // Both branches persist through the same call; for a new account this is where it gets its
        // id.
        getLogic().updateVdsSite(siteAccount, false, getAuditSession());

        // If persisting left the entity without an id, there is no site to read back and the
        // response body is empty.
        if (siteAccount.getId() == null)
        {
            return null;
        }

        // The DTO is built from the site manager's controller rather than the saved entity, so it
        // carries the controller's view of the site.
        VdsSiteController siteController = getManager().getSiteById(siteAccount.getId());
        return createAdto(getLogic(), siteController, allowedActions);
    }

    @GET
    @PssPermissionRequired({PssPermission.VDS_SITE_LIST, PssPermission.LOGIN_SETTINGS_VIEW})
    public List<VdsSiteAccountAdto> getVdsSites()
    {
        Logic logic = getLogic();
        List<VdsSiteAccountAdto> results = new ArrayList<>();
        getManager().getSites().forEach(site ->
        {
            VdsSiteAccountAllowedActions allowedActions = getAllowedActionsForSite(site, getVisit(), getLogic());
            if (allowedActions.isVisible())
            {
                // A caller admitted without VDS_SITE_LIST receives summary DTOs only.
                boolean summaryOnly = !hasPermission(PssPermission.VDS_SITE_LIST);
                results.add(createAdto(logic, site, allowedActions, summaryOnly));
            }
        });
        return results;
    }

    @GET
    @Path("{siteId:\\d+}/compatibleImages")
    @PssPermissionRequired(PssPermission.RECORDER_UPGRADE_FIRMWARE)
    public List<DeviceImageAdto> getCompatibleImages(@PathParam("siteId") long siteId)
    {
        VdsSiteController site = getSite(siteId);
        VdsSiteAccountAllowedActions allowedActions = getAllowedActionsForVisibleSite(site);
        // Two distinct refusals: allowUpgrade false means the caller may not upgrade (403), while
        // canUpgrade false yields the not-connected error.
        if (!allowedActions.allowUpgrade())
        {
            throw new WebApplicationException(Response.Status.FORBIDDEN);
        }
        if (!allowedActions.canUpgrade())
        {
            throw new PssWebApplicationException("errorUpgradeDeviceNotConnected");
        }
        VdsClientSession session = site.getSession();
        assert (session != null);
        String hwRevision = site.getHwRevision();
        assert (hwRevision != null);
        ArrayList<DeviceImageAdto> result = new ArrayList<>();
        // An empty hardware revision yields an empty list without querying images.
        if (!StringUtil.isEmpty(hwRevision))
        {
            try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext())
            {
                for (DeviceImage img : ctxt.db.deviceImages.getImages(false, DeviceImage.DeviceImageType.edge_controller, new DeviceImageHwRequirements(hwRevision, null)))
                {
                    result.add(new DeviceImageAdto(img));
                }
            }
        }
        return result;
    }

    /**
     * Delegates to the proxy manager with the current HTTP request and visit to set up an
     * authorized proxy session for the given site.
     */
    @Path("/{siteId:\\d+}/proxy/auth")
    @POST
    @PssPermissionRequired(PssPermission.VDS_SITE_ACCESS)
    public void setup(@PathParam("siteId") long siteId)
    {
        getLogic().vdsLogic().getProxyManager().setupAuthorizedSessionForSite(siteId, request, getVisit());
    }

    /**
     * Validates the chosen image against the site, then sends a signed firmware-upgrade change
     * request over the site's live session and waits up to the upgrade timeout for its answer.
     */
    @Path("{siteId:\\d+}/upgrade")
    @POST
    @PssPermissionRequired(PssPermission.RECORDER_UPGRADE_FIRMWARE)
    public void upgradeEdgeController(@PathParam("siteId") long siteId, UpgradeRequestAdto data)
    {
        VdsSiteController site = getSite(siteId);
        VdsSiteAccountAllowedActions allowedActions = getAllowedActionsForVisibleSite(site);
        if (!allowedActions.allowUpgrade())
        {
            throw new WebApplicationException(Response.Status.FORBIDDEN);
        }
        if (!allowedActions.canUpgrade())
        {
            throw new PssWebApplicationException("errorUpgradeDeviceNotConnected");
        }
        if (data == null)
        {
            throw noData();
        }
        // Any image file that is not of the cast subclass ends in the 400 response at the end of
        // this method.
        DeviceImageFile rawDeviceImageFile = DeviceImagesResource.getDeviceImageFile(getLogic(), data.imageId);
        if (rawDeviceImageFile instanceof AlbenexDeviceImageFile)
        {
            AlbenexDeviceImageFile deviceImageFile = (AlbenexDeviceImageFile) rawDeviceImageFile;
            String imgId = deviceImageFile.getId();
            VdsClientSession session = site.getSession();
            assert (session != null);

            // Checks run in this order: image type, hardware revision, presence of schema
            // fingerprints, the site's fingerprint, transport version and auto-upgrade conflict;
            // any failure aborts before a change request is built.
            if (deviceImageFile.getFileType() != DeviceImage.DeviceImageType.edge_controller)
            {
                throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity("Wrong image type").build());
            }
            if (!deviceImageFile.matchHwRevision(site.getHwRevision()))
            {
                throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity("Incompatible hardware type").build());
            }
            if (deviceImageFile.getSupportedSchemaFingerprints() == null)
            {
                // This might mean that this is an image older than 9.0.0, so the fingerprint mechanism not yet existent
                LOG.info("Cannot upgrade %s: image does contain supported fingerprints (probably downgrade to 9.0.0)", site.getName());
                throw new PssWebApplicationException("errorEcCannotUpgradeDatabase");
            }
            // The site's current schema fingerprint must be among those the image lists as
            // supported, otherwise the database cannot be migrated.
            if (!deviceImageFile.getSupportedSchemaFingerprints().contains(site.getSchemaFingerprint()))
            {
                // TODO: should probably check whether the fingerprint is older or newer: if older, migration is possible from any older version, otherwise it might be a downgrade, so should not allow upgrade in case of downgrade.
                LOG.info("Cannot upgrade %s: image cannot upgrade from site fingerprint %s; probably a downgrade", site.getName(), site.getSchemaFingerprint());
                throw new PssWebApplicationException("errorEcCannotUpgradeDatabase");
            }
            // A null transport version passes; otherwise, for example, an image declaring
            // transport 5 against a local Transport.VERSION of 4 is rejected.
            if (deviceImageFile.getVdsTransportVersion() != null && deviceImageFile.getVdsTransportVersion() > Transport.VERSION)
            {
                LOG.info("Cannot upgrade %s: image cannot upgrade to image with VDS transport %s; CVM transport is %s", site.getName(), deviceImageFile.getVdsTransportVersion(), Transport.VERSION);
                throw new PssWebApplicationException("errorEcCannotUpgradeToNewerThanCvm");
            }
            // With auto-upgrade enabled and a default image for this hardware revision, the
            // request is refused when isNewerFirmwareVersion holds for the default image's bare
            // version against the requested one.
            if (getLogic().getSettings().isEcAutoUpgradeEnabled())
            {
                // If auto-upgrade is enabled, this EC will be upgraded anyway.
                DeviceImage defaultImage = getLogic().vdsLogic().getDefaultEdgeControllerImageForRevision(site.getHwRevision());
                if (defaultImage != null)
                {
                    if (DeviceImageLogic.isNewerFirmwareVersion(defaultImage.getBareSoftwareVersion(), DeviceImageLogic.getBareSoftwareVersionFor(deviceImageFile.getVersion())))
                    {
                        // Image would be only usable if the automatic upgrade is not in place...
                        throw new PssWebApplicationException("errorDockControllerWillAutoUpgrade");
                    }
                }
            }
            LOG.info("Requesting upgrade site %s %s for image %s %s", site.getName(), site.getIdentifier(), imgId, deviceImageFile.getVersion());
            String desc = "Upgrade to " + imgId;
            String issuer = getLogic().platformLogic().getSystemIssuer();
            // The request has no validity period (null) and targets the site by its serial number;
            // it carries a single FirmwareUpgrade naming the image id.
            PlatformChangeRequest req = new PlatformChangeRequest(desc, issuer, null, site.getSerialNumber());
            req.add(new FirmwareUpgrade(DeviceImage.DeviceImageType.edge_controller, imgId));
            // The request is signed by the platform logic and wrapped in a submission whose
            // context label identifies this endpoint.
            PlatformChangeRequestEnvelope crEnvelope = getLogic().platformLogic().createSignedPlatformChangeRequest(req);
            PlatformChangeRequestSubmission crSubmission = new PlatformChangeRequestSubmission();
            crSubmission.request = crEnvelope;
            crSubmission.submissionContext = "vds-site-account-upgrade";
            // Blocks for up to MAX_UPGRADE_REQUEST_TIME_MS waiting for the site's response.
            VdsClientEventResponse siteResult = session.initiateUpgrade(crSubmission, MAX_UPGRADE_REQUEST_TIME_MS);
            if (siteResult.isOk())
            {
                LOG.info("Upgrade request succeeded for site %s", site.getIdentifier());
                // On success the site's auto-upgrade status is re-evaluated against the requested
                // bare version, with the reason recorded as a manual upgrade.
                site.evaluateAutoUpgradeStatus(DeviceImageLogic.getBareSoftwareVersionFor(deviceImageFile.getVersion()), "manual upgrade requested");
            }
            else
            {
                // An offline client maps to the localized not-connected error; any other failure
                // returns 400 with the site's result message.
                if (siteResult.getResult() == VdsClientEventResponse.ResponseStatus.CLIENT_OFFLINE)
                {
                    LOG.info("Upgrade request failed: site %s offline", site.getIdentifier());
                    throw new PssWebApplicationException("errorUpgradeDeviceNotConnected");
                }
                else
                {
                    LOG.info("Upgrade request failed: site %s %s", site.getIdentifier(), siteResult.getResultMessage());
                    throw badRequest("Upgrade initiation failed: " + siteResult.getResultMessage());
                }
            }
        }
        else
        {
            throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity("Image is not an EdgeController image.").build());
        }
    }

    @POST
    @Path("configToEc")
    @PssPermissionRequired(PssPermission.VDS_SITE_EDIT_NETWORK_CONFIG)
    public void configToEdgeController(EdgeControllersettingsAdto data) throws IOException
    {
        if (data == null)
        {
            throw noData();
        }
        if (StringUtil.isEmpty(data.serial))
        {
            throw badRequest("Empty serial number");
        }
        // Both options set to DONTINCLUDE would produce a request with no commands, so it is
        // refused.
        if (data.networkOption == ConfigIncludeOption.DONTINCLUDE && data.wifiOption == ConfigIncludeOption.DONTINCLUDE)
        {
            throw new PssWebApplicationException("errorNoChangeRequestOptions");
        }
        // Only the second dash-separated part is kept: "ABC-123-X" splits into three parts and the
        // serial becomes "123"; a serial without a dash is rejected.
        String[] serialSplit = data.serial.split("-");
        if (serialSplit.length < 2)
        {
            throw badRequest("Invalid serial number format");
        }
        data.serial = serialSplit[1];
        // includeConfig is false, so no site settings are reset or added, only network and Wi-Fi
        // commands.
        PlatformChangeRequest req = createPlatformChangeRequest(
                false,
                data.serial,
                data.networkOption,
                data.wifiOption,
                data.wifiSsid,
                data.wifiPassword,
                data.address,
                data.gateway,
                data.dns1,
                data.dns2,
                data.ntp1,
                data.ntp2
        );
        PlatformChangeRequestEnvelope envelope = getLogic().platformLogic().createSignedPlatformChangeRequest(req);
        // The site is resolved after signing; the visibility check's result is not used, but it
        // still throws 404 or 403.
        VdsSiteController site = getSite(data.siteId);
        getAllowedActionsForVisibleSite(site);
        VdsClientSession session = site.getSession();
        // Without a live session the change cannot be delivered, so the not-connected error is
        // returned.
        if (session == null)
        {
            throw new PssWebApplicationException("errorConfigDeviceNotConnected");
        }
        PlatformChangeRequestSubmission crSubmission = new PlatformChangeRequestSubmission();
        crSubmission.request = envelope;
        crSubmission.submissionContext = "vds-site-account-config";
        LOG.info("Requesting config change site %s %s", site.getName(), site.getIdentifier());
        // Configuration pushes reuse initiateUpgrade and the same timeout; the outcome mapping
        // mirrors the upgrade endpoint.
        VdsClientEventResponse siteResult = session.initiateUpgrade(crSubmission, MAX_UPGRADE_REQUEST_TIME_MS);
        if (siteResult.isOk())
        {
            LOG.info("Config request succeeded for site %s", site.getIdentifier());
        }
        else
        {
            if (siteResult.getResult() == VdsClientEventResponse.ResponseStatus.CLIENT_OFFLINE)
            {
                LOG.info("Config request failed: site %s offline", site.getIdentifier());
                throw new PssWebApplicationException("errorConfigDeviceNotConnected");
            }
            else
            {
                LOG.info("Config re" +
                        " quest failed: site %s %s", site.getIdentifier(), siteResult.getResultMessage());
                throw badRequest("Config initiation failed: " + siteResult.getResultMessage());
            }
        }
    }

    @POST
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Path("config-download")
    @PssPermissionRequired(PssPermission.VDS_SITE_GENERATE_NETWORK_CONFIG)
    public Response downloadECConfig(
            @FormParam("serial") String serial,
            @FormParam("wifiOption") ConfigIncludeOption wifiOption,
            @FormParam("networkOption") ConfigIncludeOption networkOption,
            @FormParam("wifiSsid") String wifiSsid,
            @FormParam("wifiPassword") String wifiPassword,
            @FormParam("address") String address,
            @FormParam("gateway") String gateway,
            @FormParam("dns1") String dns1,
            @FormParam("dns2") String dns2,
            @FormParam("ntp1") String ntp1,
            @FormParam("ntp2") String ntp2
    ) throws IOException
    {
        if (StringUtil.isEmpty(serial))
        {
            throw badRequest("Empty serial number");
        }
        String[] serialSplit = serial.split("-");
        if (serialSplit.length < 2)
        {
            throw badRequest("Invalid serial number format");
        }
        serial = serialSplit[1];
        // Here the serial format is checked before the option pair, the reverse of the order in
        // configToEdgeController.
        if (networkOption == ConfigIncludeOption.DONTINCLUDE && wifiOption == ConfigIncludeOption.DONTINCLUDE)
        {
            throw new PssWebApplicationException("errorNoChangeRequestOptions");
        }
        PlatformChangeRequest req = createPlatformChangeRequest(
                false,
                serial,
                networkOption,
                wifiOption,
                wifiSsid,
                wifiPassword,
                address,
                gateway,
                dns1,
                dns2,
                ntp1,
                ntp2
        );

        // The signed request is serialized to a string, which becomes the body of the file
        // download.
        String dataString = getLogic().platformLogic().createSignedPlatformChangeRequestString(req);
        // Uses the stripped serial, e.g. "ABC-123-X" gives the file name configure-ec-123.plcr
        // after toSafeFileName.
        String fileName = "configure-ec-" + StringUtil.toSafeFileName(serial) + ".plcr";
        LOG.info("Creating change request for " + serial);
        return createFileDownloadResponse(dataString, fileName, null);
    }

    @POST
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Path("configure-edge-controller")
    @PssPermissionRequired(PssPermission.VDS_SITE_GENERATE_NETWORK_CONFIG)
    public Response configureEdgeController(
            @FormParam("serial") String serial,
            @FormParam("wifiOption") ConfigIncludeOption wifiOption,
            @FormParam("networkOption") ConfigIncludeOption networkOption,
            @FormParam("wifiSsid") String wifiSsid,
            @FormParam("wifiPassword") String wifiPassword,
            @FormParam("address") String address,
            @FormParam("gateway") String gateway,
            @FormParam("dns1") String dns1,
            @FormParam("dns2") String dns2,
            @FormParam("ntp1") String ntp1,
            @FormParam("ntp2") String ntp2
    ) throws IOException
    {
        if (StringUtil.isEmpty(serial))
        {
            throw new PssWebApplicationException("errorNoSerialNumber");
        }
        // includeConfig true makes createPlatformChangeRequest reset and embed the site settings
        // for this serial.
        PlatformChangeRequest req = createPlatformChangeRequest(
                true,
                serial,
                networkOption,
                wifiOption,
                wifiSsid,
                wifiPassword,
                address,
                gateway,
                dns1,
                dns2,
                ntp1,
                ntp2
        );

        String data = getLogic().platformLogic().createSignedPlatformChangeRequestString(req);
        String fileName = "configure-ec-" + StringUtil.toSafeFileName(serial) + ".plcr";
        return createFileDownloadResponse(data, fileName, null);
    }

    /**
     * Writes an audit entry describing the requested settings, then builds an unsigned change
     * request whose entries are, in order, the optional site settings, the network command and the
     * Wi-Fi command.
     */
    private PlatformChangeRequest createPlatformChangeRequest(
            boolean includeConfig,
            String serialNumber,
            ConfigIncludeOption networkOption,
            ConfigIncludeOption wifiOption,
            String wifiSsid,
            String wifiPassword,
            String address,
            String gateway,
            String dns1,
            String dns2,
            String ntp1,
            String ntp2) throws IOException
    {
        // The audit text lists addresses, DNS, NTP and the SSID, but never the Wi-Fi password.
        StringBuilder auditLog = new StringBuilder("Generating EdgeController config. Serial: ")
                .append(serialNumber);

        if (networkOption == ConfigIncludeOption.INCLUDE)
        {
            auditLog.append(", Ip Address: ").append(address);
            auditLog.append(", Gateway: ").append(StringUtil.isEmpty(gateway) ? "NONE" : gateway);
            if (StringUtil.isNotEmpty(dns1)) auditLog.append(", DNS 1: ").append(dns1);
            if (StringUtil.isNotEmpty(dns2)) auditLog.append(", DNS 2: ").append(dns2);
            if (StringUtil.isNotEmpty(ntp1)) auditLog.append(", NTP 1: ").append(ntp1);
            if (StringUtil.isNotEmpty(ntp2)) auditLog.append(", NTP 2: ").append(ntp2);
        }
        else if (networkOption == ConfigIncludeOption.CLEAR)
        {
            auditLog.append(", Network Options: None");
        }

        if (wifiOption == ConfigIncludeOption.INCLUDE)
        {
            auditLog.append(", Wifi SSID: ").append(wifiSsid);
        }
        else if (wifiOption == ConfigIncludeOption.CLEAR)
        {
            auditLog.append(", Wifi Options: None");
        }

        // The audit entry is written before the request is built, so it is logged even if building
        // a command later throws.
        getLogic().log(AuditLog.event(getAuditSession(), AuditEntry.EventType.EDGECONTROLLER_CONFIGURE, auditLog.toString()));

        // The request stays valid for 30 days and names the audit session as issuer.
        TemporalAmount validFor = Duration.ofDays(30);
        PlatformChangeRequest req = new PlatformChangeRequest("configure ec settings", getAuditSession().toString(), validFor, serialNumber);
        // resetSiteSettings is called with the serial and audit session, and its result is
        // embedded; callers pass false when only network or Wi-Fi changes are wanted.
        if (includeConfig)
        {
            SiteSettings siteSettings = getLogic().vdsLogic().resetSiteSettings(serialNumber, getAuditSession());
            req.add(siteSettings);
        }
        // Any network option other than DONTINCLUDE produces a command; INCLUDE builds a "set"
        // argument list and every other value, CLEAR or null alike, takes the "clear" branch.
        if (networkOption != ConfigIncludeOption.DONTINCLUDE)
        {
            ArrayList<String> args = new ArrayList<>();
            if (networkOption == ConfigIncludeOption.INCLUDE)
            {
                args.add("set");
                args.add("--address");
                args.add(address);
                args.add("--gateway");
                args.add(StringUtil.isEmpty(gateway) ? "NONE" : gateway); // No gateway given: pass NONE explicitly
                // Example: address A, no gateway, only dns1 D and no NTP gives set --address A
                // --gateway NONE --dns D --ntp NONE; each server given adds its own --dns or --ntp
                // pair.
                if (StringUtil.isEmpty(dns1) && StringUtil.isEmpty(dns2))
                {
                    args.add("--dns");
                    args.add("NONE"); // Explicit "no DNS"
                }
                else
                {
                    if (!StringUtil.isEmpty(dns1))
                    {
                        args.add("--dns");
                        args.add(dns1);
                    }
                    if (!StringUtil.isEmpty(dns2))
                    {
                        args.add("--dns");
                        args.add(dns2);
                    }
                }
                if (StringUtil.isEmpty(ntp1) && StringUtil.isEmpty(ntp2))
                {
                    args.add("--ntp");
                    args.add("NONE"); // Explicit "no NTP"
                }
                else
                {
                    if (!StringUtil.isEmpty(ntp1))
                    {
                        args.add("--ntp");
                        args.add(ntp1);
                    }
                    if (!StringUtil.isEmpty(ntp2))
                    {
                        args.add("--ntp");
                        args.add(ntp2);
                    }
                }
            }
            else
            {
                args.add("clear");
            }
            req.add(buildCommand(OsUtil.getEcScriptStaticIpFile(), args.toArray(new String[args.size()])));
        }
        // As with networking, any option other than DONTINCLUDE and INCLUDE sends "disable".
        if (wifiOption != ConfigIncludeOption.DONTINCLUDE)
        {
            String[] wifiArgs;
            if (wifiOption == ConfigIncludeOption.INCLUDE)
            {
                // The SSID and password travel as the two positional values after --net.
                wifiArgs = new String[]{"enable", "--net", wifiSsid, wifiPassword};
            }
            else
            {
                wifiArgs = new String[]{"disable"};
            }

            // The Wi-Fi command is added after the network command, so it follows it in the
            // request.
            req.add(buildCommand(OsUtil.getEcScriptWifiFile(), wifiArgs));
        }
        return req;
    }

    /**
     * Packages a script file as a Command carrying two Base64-encoded files, a startCmd launcher
     * and the script itself, and runs the launcher with the given arguments.
     */
    private Command buildCommand(File file, String[] args) throws IOException
    {
        // The extension is stripped, e.g. "wifi.sh" gives "wifi"; the file name must contain a
        // dot, since lastIndexOf returns -1 otherwise and substring then throws.
        int fileNameSplit = file.getName().lastIndexOf(".");
        String fileName = file.getName().substring(0, fileNameSplit);
        // Run /usr/libexec/pss/ec-<name>.sh if present, otherwise the bundled ./<name>
        String startCmdContent = "if [ -f /usr/libexec/pss/ec-" + fileName + ".sh ]; then /usr/libexec/pss/ec-" + fileName + ".sh \"$@\"; else ./" + fileName + " \"$@\"; fi";
        String startCmdEncoded = Base64.getEncoder().encodeToString(startCmdContent.getBytes());
        // The script is shipped under its extension-less name, which is the name the launcher's
        // fallback branch invokes.
        Command.File[] files = new Command.File[]{new Command.File("startCmd", startCmdEncoded, true), new Command.File(fileName, Base64.getEncoder().encodeToString(IoUtil.readFile(file)), true)};
        return new Command("./startCmd", args, files, true);
    }

    /**
     * Convenience overload that always builds the full, non-summary DTO.
     */
    private static VdsSiteAccountAdto createAdto(Logic logic, VdsSiteController siteController, VdsSiteAccountAllowedActions allowedActions)
    {
        return createAdto(logic, siteController, allowedActions, false);
    }

    /**
     * Global auto-fetch footage and metadata settings are passed alongside the controller, the
     * metadata flag mapped to ON or OFF the same way as for the template.
     */
    private static VdsSiteAccountAdto createAdto(Logic logic, VdsSiteController siteController, VdsSiteAccountAllowedActions allowedActions, boolean summaryOnly)
    {
        return new VdsSiteAccountAdto(
                siteController,
                logic.getSettings().getVdsAutoFetchFootage(),
                logic.getSettings().getVdsAutoFetchMetadata()
                        ? VdsSiteAccount.MetadataFetchMode.ON
                        : VdsSiteAccount.MetadataFetchMode.OFF,
                allowedActions,
                summaryOnly);
    }

    /**
     * Allowed actions depend only on the site and the visit here; static so the nested
     * subscription can evaluate them with its own stored visit.
     */
    private static VdsSiteAccountAllowedActions getAllowedActionsForSite(VdsSiteController site, PssVisit visit, Logic logic)
    {
        return new VdsSiteAccountAllowedActions(site, visit);
    }

    /**
     * Central per-site guard: null site gives 404, a site hidden from the visit gives 403;
     * otherwise the actions are returned for further checks.
     */
    private VdsSiteAccountAllowedActions getAllowedActionsForVisibleSite(VdsSiteController site)
    {
        if (site == null)
        {
            throw new NotFoundException();
        }
        VdsSiteAccountAllowedActions allowedActions = getAllowedActionsForSite(site, getVisit(), getLogic());
        if (!allowedActions.isVisible())
        {
            throw new WebApplicationException(Response.Status.FORBIDDEN);
        }
        return allowedActions;
    }

    @PssPermissionRequired(PssPermission.VDS_SITE_LIST)
    @POST
    @Path("subscribe")
    @Produces({MediaType.APPLICATION_JSON})
    public CreateSubscriptionResponseAdto subscribe(CreateSubscriptionRequestAdto data)
    {
        if (data == null)
        {
            throw noData();
        }
        FeedController controller = getFeedController(data.feedId);
        VdsSiteAccountSubscription subscription = FeedLogicSubscription.create(token -> new VdsSiteAccountSubscription(token, controller, getLogic(), getVisit(), null));
        controller.addSubscription(subscription);
        return new CreateSubscriptionResponseAdto(subscription.getId());
    }

    @Path("{siteId:\\d+}/subscribe")
    @POST
    @Produces({MediaType.APPLICATION_JSON})
    public CreateSubscriptionResponseAdto siteSubscribe(@PathParam("siteId") long siteId, CreateSubscriptionRequestAdto data)
    {
        if (data == null)
        {
            throw noData();
        }
        VdsSiteController site = getSite(siteId);
        getAllowedActionAndVerify(site);
        FeedController controller = getFeedController(data.feedId);
        VdsSiteAccountSubscription subscription = FeedLogicSubscription.create(token -> new VdsSiteAccountSubscription(token, controller, getLogic(), getVisit(), siteId));
        controller.addSubscription(subscription);
        return new CreateSubscriptionResponseAdto(subscription.getId());
    }

    /**
     * All site lookups in this class go through this manager.
     */
    private VdsSiteManager getManager()
    {
        return getLogic().vdsLogic().getSiteManager();
    }

    /**
     * Callers hand the result to getAllowedActionsForVisibleSite, which turns a null result into
     * 404.
     */
    private VdsSiteController getSite(long siteId)
    {
        return getManager().getSiteById(siteId);
    }

    /**
     * One subscriber's feed state: it sends a full snapshot on the first event, then only the
     * sites changed or removed since the previous event, as reported through the VdsSiteListener
     * callbacks.
     */
    private static class VdsSiteAccountSubscription extends FeedLogicSubscription implements PssServerListener.VdsSiteListener
    {
        private final Logic logic;
        private final PssVisit visit;
        /**
         * True until the first createEvent, which then fetches the full snapshot.
         */
        private boolean doFetch;
        /**
         * False until the first createEvent; change callbacks before then are ignored because the
         * snapshot covers them.
         */
        private boolean captureDeltas;
        /**
         * Last DTO sent per site id; used to detect real changes and to know which removals must
         * be reported.
         */
        private HashMap<Long, VdsSiteAccountAdto> visibleItems = new HashMap<>();
        /**
         * Site ids removed since the last event, reported and cleared by createEvent.
         */
        private HashSet<Long> removedItemIds = new HashSet<>();
        /**
         * Site ids whose DTO changed since the last event; their current DTOs are taken from
         * visibleItems when the event is built.
         */
        private HashSet<Long> modifiedItemIds = new HashSet<>();
        /**
         * Null for a subscription to all sites; otherwise the only site this feed reports.
         */
        private Long siteId;

        public VdsSiteAccountSubscription(CreateToken token, FeedController feed, Logic logic, PssVisit visit, Long siteId)
        {
            super(token, feed);
            this.logic = logic;
            this.visit = visit;
            this.doFetch = true;
            this.siteId = siteId;
        }

        @Override
        public synchronized FeedEventAdto createEvent()
        {
            LOG.trace("SessionSubscription.createEvent(); query:%s", doFetch);
            boolean fetch = doFetch;
            doFetch = false;
            // From now on change callbacks are captured as deltas.
            captureDeltas = true;
            List<VdsSiteAccountAdto> results = new ArrayList<>();
            List<Long> removeItemIds = new ArrayList<>();
            if (fetch)
            {
                // A single-site feed includes its site without a visibility check; the subscribe
                // endpoint checked visibility when the feed was opened.
                if (siteId != null)
                {
                    VdsSiteController site = logic.vdsLogic().getSiteManager().getSiteById(siteId);
                    VdsSiteAccountAdto adto = createAdto(site);
                    results.add(adto);
                    visibleItems.put(site.getId(), adto);
                    removedItemIds.remove(site.getId());
                }
                else
                {
                    for (VdsSiteController site : logic.vdsLogic().getSiteManager().getSites())
                    {
                        if (!isVisible(site))
                        {
                            continue;
                        }
                        VdsSiteAccountAdto adto = createAdto(site);
                        results.add(adto);
                        visibleItems.put(site.getId(), adto);
                        removedItemIds.remove(site.getId());
                    }
                }
            }
            // Ids already present in a fresh snapshot are dropped from the modified set so a site
            // is not sent twice in one event.
            if (!modifiedItemIds.isEmpty())
            {
                for (VdsSiteAccountAdto result : results)
                {
                    modifiedItemIds.remove(result.id);
                }
                for (Long id : modifiedItemIds)
                {
                    results.add(visibleItems.get(id));
                }
                modifiedItemIds.clear();
            }
            removeItemIds.addAll(removedItemIds);
            removedItemIds.clear();
            // Returning null signals that there is nothing to send for this event.
            if (results.isEmpty() && removeItemIds.isEmpty())
            {
                return null;
            }
            return new FeedEventAdto.VdsSites(results, removeItemIds);
        }

        /**
         * Builds a DTO with allowed actions evaluated for the subscriber's visit, not the current
         * request's.
         */
        private VdsSiteAccountAdto createAdto(VdsSiteController site)
        {
            return VdsSiteAccountsResource.createAdto(logic, site, VdsSiteAccountsResource.getAllowedActionsForSite(site, visit, logic));
        }

        private boolean isVisible(VdsSiteController site)
        {
            return VdsSiteAccountsResource.getAllowedActionsForSite(site, visit, logic).isVisible();
        }

        @Override
        public synchronized void vdsSiteChanged(VdsSiteController site, int changedFlags)
        {
            if (captureDeltas)
            {
                // A single-site feed ignores changes to other sites.
                if (siteId != null && siteId != site.getId())
                {
                    return;
                }
                if (!site.isDeleted() && isVisible(site))
                {
                    adtoUpdated(createAdto(site));
                }
                else
                {
                    // A removal is reported only for a site this subscriber had been sent; any
                    // pending modification of it is discarded in favor of the removal.
                    if (visibleItems.remove(site.getId()) != null)
                    {
                        LOG.trace("VdsSiteAccount removed; triggering event");
                        modifiedItemIds.remove(site.getId());
                        removedItemIds.add(site.getId());
                        triggerEvent();
                    }
                }
            }
        }

        @Override
        public void vdsSiteExportUpdated(VdsSiteExport export)
        {
            // Export updates are not part of this feed
        }

        /**
         * Records the DTO and triggers an event only when it is new or differs by equals from the
         * last one sent, so identical notifications produce no traffic.
         */
        private synchronized void adtoUpdated(VdsSiteAccountAdto newAdto)
        {
            Long id = newAdto.id;
            VdsSiteAccountAdto visibleEntry = visibleItems.get(id);
            if (visibleEntry == null || !visibleEntry.equals(newAdto))
            {
                LOG.trace("VdsSiteAccount %s; triggering event %s", visibleEntry == null ? "added" : "updated", newAdto);
                modifiedItemIds.add(id);
                visibleItems.put(id, newAdto);
                triggerEvent();
            }
        }
    }
}
