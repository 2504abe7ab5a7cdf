/*
 * Builds and serves the configuration bundle a mobile companion app needs for an operator: a
 * client certificate chain, trust anchors, the estate BLE key, a BLE address, update and expiry
 * times, and two update URLs with API key credentials. First-time provisioning goes through a
 * one-shot id, which is resolved to an operator and audit session; the request is then checked,
 * the bundle is built and an audit entry is written. The digest-protected update endpoint is what
 * the bundled URLs call. Their query strings carry the operator id and the ids of the certificate,
 * newest trust anchor, BLE key record and an update time from the previous bundle, so the endpoint
 * can return nothing while all of these are still current. Both endpoints build the bundle through
 * createAppProvisioningData, which turns the checked crypto and key exceptions into HTTP 500.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditLogger;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.database.hibernate.HibernateEntity;
import com.albenex.pss.manager.logic.certificates.DecryptionFailureException;
import com.albenex.pss.manager.logic.certificates.EncryptionKeyException;
import com.albenex.pss.manager.logic.certificates.KeyInvalidException;
import com.albenex.pss.manager.logic.certificates.ScrambleKeyMissingException;
import com.albenex.pss.manager.logic.certificates.StoredCertificateChain;
import com.albenex.pss.manager.logic.device.CompanionAppLogic;
import com.albenex.pss.manager.model.ApiKey;
import com.albenex.pss.manager.model.AuditUser;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.security.StoredCertificate;
import com.albenex.pss.manager.model.security.StoredPrivateKey;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.webserver.api.dto.CompanionAppProvisionDeviceRequestAdto;
import com.albenex.pss.manager.webserver.api.dto.CompanionAppProvisionResultAdto;
import com.albenex.pss.manager.webserver.api.dto.CompanionAppUserNameAdto;
import com.albenex.pss.manager.webserver.api.dto.EstateBleKeyAdto;
import com.albenex.pss.manager.webserver.api.dto.X509TrustAnchorAdto;
import com.albenex.pss.manager.webserver.auth.ApiAuthType;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

import java.security.GeneralSecurityException;
import java.time.Instant;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Controller;

/**
 * Both endpoints in this class carry their own permission annotation next to this class-level one.
 */
@Controller
@Path("/external/companion")
@PssPermissionRequired(type = ApiAuthType.DEVICE)
public class CompanionAppAgentResource extends PssRootResource {

    private static final Log LOG = Log.makeLog();

    /**
     * Injected through the constructor and used only to record the provisioning audit entry.
     */
    private final AuditLogger auditLogger;

    public CompanionAppAgentResource(AuditLogger auditLogger) {
        this.auditLogger = auditLogger;
    }

    @Path("provision/{id}")
    @PssPermissionRequired(type = ApiAuthType.NONE_DEVICE)
    @POST
    public CompanionAppProvisionResultAdto provision(@PathParam("id") String id, CompanionAppProvisionDeviceRequestAdto data) {
        // A null result means the id does not resolve to provisioning data, and the request ends
        // with 404 before the body is looked at.
        CompanionAppLogic.OneShotProvisioningData setupData = getLogic().companionAppLogic().resolveOneShotId(id);

        if (setupData == null) {
            throw new NotFoundException();
        }

        // Runs after the id lookup, so an unknown id gives 404 even when the body is also invalid.
        validateProvisionRequestData(data);

        // Built before auditing, so if building throws, no audit entry is written.
        CompanionAppProvisionResultAdto result = createAppProvisioningData(setupData.operator);

        AuditUser auditOperator = getLogic().getAuditEntryUser(setupData.operator, null);
        // Uses the audit session held with the one-shot data and records the device name and id
        // the app sent in its request.
        auditLogger.log(new AuditEntryBuilder().withAuditSession(setupData.auditSession)
                .withAffectedUserOrGroup(auditOperator),
                AuditTemplateType.MOBILE_DEVICE_PROVISIONED, data.deviceName, data.deviceId);

        return result;
    }

    /**
     * Gathers all inputs first, then fills the result while building two query strings that share
     * the operator parameter. The manual one only adds force=true. The automatic one adds the id
     * of each piece of configuration, so the update endpoint can compare them later.
     */
    private CompanionAppProvisionResultAdto createAppProvisioningData(PssUserOrGroup operator) {
        try {
            CompanionAppProvisionResultAdto result = new CompanionAppProvisionResultAdto();
            Logic logic = getLogic();

            StoredCertificateChain certChain = logic.certificateLogic().compAppCertLogic().getEstateAuthMobileAppClientCertificate(operator);
            List<StoredCertificate> trustAnchors = logic.certificateLogic().compAppCertLogic().getCompAppAuthCaTrustAnchors();
            StoredPrivateKey estateBleKeyRecord = logic.certificateLogic().bleKeyLogic().getEstateBleKeyRecord();
            byte[] estateBleKey = logic.certificateLogic().bleKeyLogic().getEstateBleKey();
            String bdAddr = getLogic().deviceLogic().btPairingDbLogic().getOrCreateBleAddressForUser(operator);
            Instant now = DateUtil.getInstant();
            // The next update time is the current instant plus the configured update interval.
            // Expiry below uses its own setting from the same instant.
            Instant updateTime = now.plus(getLogic().getSettings().getCompanionAppUpdateInterval());

            StringBuilder updateQuery = new StringBuilder();

            result.user = CompanionAppUserNameAdto.convert(operator,
                    StringUtil.toBase64(logic.companionAppLogic().getOperatorNameHash(operator)));
            updateQuery.append("operator=").append(operator.getId());
            // Copied after only operator= is appended, so the two queries diverge from here. For
            // operator 7 the manual query ends as operator=7&force=true and the automatic one as
            // operator=7&cert=..&tr=..&ble=..&upd=...
            StringBuilder autoUpdateQuery = new StringBuilder(updateQuery);

            result.estateAuthClientCertificate = logic.certificateLogic().mkCertAdto(certChain);
            autoUpdateQuery.append("&cert=").append(certChain.getLeafCert().getId());

            result.estateTrustAnchors = mkTrustAnchorsAdto(trustAnchors);
            // The trust anchor version is the largest entity id among the anchors, and 0 for an
            // empty list. For ids 3 and 9 this gives tr=9, which the update endpoint checks with
            // isLatestCompAppAuthId.
            autoUpdateQuery.append("&tr=").append(trustAnchors.stream().mapToLong(HibernateEntity::getId).max().orElse(0));

            result.estateBleKey = mkEstateBleKeyAdto(estateBleKey);
            autoUpdateQuery.append("&ble=").append(estateBleKeyRecord.getId());

            // For an advertised time T the automatic URL carries T minus 300000 ms in epoch
            // milliseconds.
            result.configUpdateTime = updateTime;
            // the automatic update is served from five minutes before the advertised update time
            autoUpdateQuery.append("&upd=").append(updateTime.minusSeconds(300).toEpochMilli());

            result.configExpiryTime = now.plus(getLogic().getSettings().getCompanionAppConfigExpiryInterval());

            // The key and secret of this one API key become the digest credentials of both URLs.
            ApiKey apiKey = logic.companionAppLogic().getApiKeyForCompanionApp(operator, true);

            // Added only to the manual query, so calling that URL always rebuilds the bundle
            // instead of returning nothing.
            updateQuery.append("&force=true");

            result.updateUrl = new CompanionAppProvisionResultAdto.CompanionAppUpdateUrlAdto();
            result.updateUrl.url = getLogic().getWebServerController().getDeviceServerUri("/api/external/companion/update-config-digest?" + updateQuery);
            result.updateUrl.digestUser = apiKey.getKey();
            result.updateUrl.digestPassword = apiKey.getSecret();

            result.autoUpdateUrl = new CompanionAppProvisionResultAdto.CompanionAppUpdateUrlAdto();
            result.autoUpdateUrl.url = getLogic().getWebServerController().getDeviceServerUri("/api/external/companion/update-config-digest?" + autoUpdateQuery);
            result.autoUpdateUrl.digestUser = apiKey.getKey();
            result.autoUpdateUrl.digestPassword = apiKey.getSecret();

            result.bdAddr = bdAddr;

            return result;
        } catch (ScrambleKeyMissingException | GeneralSecurityException | KeyInvalidException
                 | DecryptionFailureException | EncryptionKeyException e) {
            // Any of these exceptions from certificate, key or BLE key handling is logged and
            // answered with a bare 500.
            LOG.error(e, "Error generating mobile app provisioning information");
            throw new WebApplicationException(Response.Status.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Only null is rejected; empty strings for deviceId or deviceName pass. Each failure throws a
     * 400 carrying the message.
     */
    private void validateProvisionRequestData(CompanionAppProvisionDeviceRequestAdto data) {
        if (data == null) {
            throw badRequest("Mobile device data missing");
        }
        if (data.deviceId == null) {
            throw badRequest("deviceId missing");
        }
        if (data.deviceName == null) {
            throw badRequest("deviceName missing");
        }
    }

    /**
     * Primitive query parameters that are absent arrive as 0 or false. So the manual URL, which
     * has only operator and force, gets 0 for every id and the update time.
     */
    @Path("update-config-digest")
    @PssPermissionRequired(type = ApiAuthType.DEVICE_DIGEST, value = PssPermission.MOBILE_APP_CONFIG_UPDATE)
    @POST
    public CompanionAppProvisionResultAdto provision(CompanionAppProvisionDeviceRequestAdto data,
                                                     @QueryParam("operator") long operatorId,
                                                     @QueryParam("cert") long certId,
                                                     @QueryParam("tr") long trId,
                                                     @QueryParam("ble") long bleId,
                                                     @QueryParam("upd") long updateTimeMillis,
                                                     @QueryParam("force") boolean force) {
        // The app must still send its device data even though the operator comes from the query.
        validateProvisionRequestData(data);

        // An upd of 0 becomes null, and the check below treats a null time as not yet due.
        Instant updateTime = updateTimeMillis == 0 ? null : Instant.ofEpochMilli(updateTimeMillis);
        // The conditions short-circuit in order, so force=true skips every logic call. Any failing
        // condition falls through to a full rebuild. With upd = T minus 300000 ms, the rebuild
        // starts once the current time passes that point.
        try {
            // nothing is returned while the app's configuration is still current
            if (!force
                    && (updateTime == null || updateTime.isAfter(DateUtil.getInstant()))
                    && !getLogic().certificateLogic().compAppCertLogic().shouldUpdateCompAppAuthMobileAppClientCertificate(certId, operatorId)
                    && getLogic().certificateLogic().compAppCertLogic().isLatestCompAppAuthId(trId)
                    && getLogic().certificateLogic().bleKeyLogic().isBleKeyIdValid(bleId)) {
                // In JAX-RS a null return becomes an empty 204 response.
                return null;
            }
        } catch (GeneralSecurityException | ScrambleKeyMissingException | EncryptionKeyException e) {
            LOG.error(e, "Cannot update companion app config");
            throw new WebApplicationException(Response.Status.INTERNAL_SERVER_ERROR);
        }

        // The operator is loaded only after the freshness check, so an app whose configuration is
        // current gets the empty answer without this lookup.
        PssUserOrGroup pug = getLogic().userAndGroupLogic().getPssUser(operatorId);
        if (pug == null) {
            throw badRequest("invalid operator id");
        }
        // A disabled operator gets 400 and no configuration.
        if (!pug.isEnabled()) {
            throw badRequest("operator is disabled");
        }
        // The rebuilt bundle carries fresh ids and times, so the next automatic call compares
        // against these.
        return createAppProvisioningData(pug);
    }

    /**
     * Converts each stored certificate through the certificate logic and keeps the list order.
     */
    private List<X509TrustAnchorAdto> mkTrustAnchorsAdto(List<StoredCertificate> trustAnchors) {
        return trustAnchors.stream()
                .map(sc -> getLogic().certificateLogic().mkTrustAnchorAdto(sc))
                .collect(Collectors.toList());
    }

    /**
     * Wraps the raw key bytes as a Base64 string.
     */
    private EstateBleKeyAdto mkEstateBleKeyAdto(byte[] estateBleKey) {
        EstateBleKeyAdto result = new EstateBleKeyAdto();
        result.key = StringUtil.toBase64(estateBleKey);
        return result;
    }

}
