/*
 * Serves the HTTP API that external agents call under /external, authenticated as a device unless
 * a method overrides it. It covers registration, status reports, command and notification feed
 * subscriptions, touch-assign scans, server challenge authentication, firmware downloads,
 * certificate signing and several smaller reports. Most handlers check the body and agent ID, look
 * up the agent's ExternalAgentSession through the device manager, and pass the work to logic
 * services. Status and BAS updates are queued on the manager's executor, and scans on the
 * touch-assign executor, so the HTTP call returns before the work is done. Incremental statuses
 * are accepted only once the session holds a sequence number from an earlier accepted status. The
 * two nested subscription classes link a feed controller to the agent session, so queued commands
 * or notifications raise feed events.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.json.BatteryStatus;
import com.albenex.pss.manager.json.ChargerStatus;
import com.albenex.pss.manager.logic.certificates.CertificateLogic;
import com.albenex.pss.manager.logic.certificates.CertificateLogic.CertificateSigningException;
import com.albenex.pss.manager.logic.device.ChallengeAuth;
import com.albenex.pss.manager.logic.device.DeviceImageAccessLogic.CannotReadImageException;
import com.albenex.pss.manager.logic.device.DeviceImageAccessLogic.ImageNotFoundException;
import com.albenex.pss.manager.logic.device.DeviceImageAccessLogic.InvalidOffsetException;
import com.albenex.pss.manager.logic.device.DeviceImageAccessLogic.RemoteImageException;
import com.albenex.pss.manager.logic.device.ExternalAgentDeviceManager;
import com.albenex.pss.manager.logic.device.ExternalAgentSession;
import com.albenex.pss.manager.logic.dockcontroller.DockControllerController;
import com.albenex.pss.manager.logic.dockcontroller.DockControllerLogic;
import com.albenex.pss.manager.logic.filestore.FileStoreLockException;
import com.albenex.pss.manager.logic.filestore.FileStoreReadable;
import com.albenex.pss.manager.logic.filestore.FileStoreReadableWithProgress;
import com.albenex.pss.manager.logic.filestore.FileStoreUnavailableException;
import com.albenex.pss.manager.logic.usbtransfer.http.EcmsClientException;
import com.albenex.pss.manager.logic.usbtransfer.http.api.EcmPublicKeyAdto;
import com.albenex.pss.manager.logic.videos.VideoFileProvider;
import com.albenex.pss.manager.metadata.JsonElementUtil;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.DockControllerBasState;
import com.albenex.pss.manager.model.Key;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.deviceImages.DeviceImageFile.DeviceImageFileSlice;
import com.albenex.pss.manager.model.deviceImages.InvalidImageException;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.webserver.IncludeInOpenApi;
import com.albenex.pss.manager.webserver.OpenApiGroup;
import com.albenex.pss.manager.webserver.api.dto.CreateSubscriptionRequestAdto;
import com.albenex.pss.manager.webserver.api.dto.CreateSubscriptionResponseAdto;
import com.albenex.pss.manager.webserver.api.dto.FeedEventAdto;
import com.albenex.pss.manager.webserver.api.dto.FeedEventSetAdto;
import com.albenex.pss.manager.webserver.api.dto.RegisterResponseAdto;
import com.albenex.pss.manager.webserver.api.dto.X509CertificateAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentChallengeAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentChallengeResponseAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCommandAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCommandResponseAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentDeviceAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentDeviceCsrAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentDeviceStatus;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentDockAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentMobileReportAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentNotificationAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentOfficerPreferencesAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentStatusAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.GenerateCertificatePurpose;
import com.albenex.pss.manager.webserver.api.external_agent.dto.GenerateKeySpecAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.UsbLocationAdto;
import com.albenex.pss.manager.webserver.api.feed.FeedController;
import com.albenex.pss.manager.webserver.api.feed.FeedSubscription;
import com.albenex.pss.manager.webserver.api.feed.SessionFeedsManager;
import com.albenex.pss.manager.webserver.auth.ApiAuthType;
import com.albenex.pss.manager.webserver.auth.ClientSecurityInfo;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.manager.webserver.auth.clientcertificate.ClientCertificateValidateResult;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.Progress;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.TimeZoneUtil;
import com.albenex.pss.util.http.HttpUtil;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;

import java.io.FileNotFoundException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.springframework.stereotype.Controller;

/**
 * Every endpoint inherits DEVICE authentication from the class-level annotation unless it declares
 * its own, as healthCheck does with NONE_DEVICE.
 */
@Controller
@Path("/external")
@IncludeInOpenApi(group = OpenApiGroup.AGENT)
@PssPermissionRequired(type = ApiAuthType.DEVICE)
public class ExternalAgentResource extends AgentResource
{
    private static final Log LOG = Log.makeLog();
    /**
     * Holds the key fingerprints already warned about by respondToChallenge, so each unknown
     * fingerprint is logged at most once until its scheduled removal. It is synchronized because
     * request threads add to it while the scheduled task removes from it.
     */
    private static final Set<String> repeatedLogMessages = Collections.synchronizedSet(new HashSet<>());
    /**
     * Milliseconds added to a command feed's lifetime by extendForRenumeration; 30_000 ms is 30
     * seconds.
     */
    public static final long REENUMERATION_FEED_EXTENSION_TIME_MS = 30_000;

    /**
     * Rejects a missing body or an empty agentId with 400, then fills in the caller's address and
     * client name before registering. Any Throwable from the device manager is logged, and the
     * method returns null instead of a RegisterResponseAdto. JAX-RS sends a null return as a
     * response with no body, not as an error status.
     */
    @POST
    @Path("register")
    @Operation(
            summary = "Register",
            description = "Register an agent with the server",
            requestBody = @RequestBody(
                    description = "Agent registration details",
                    required = true,
                    content = @Content(
                            mediaType = MediaType.APPLICATION_JSON,
                            schema = @Schema(implementation = ExternalAgentAdto.class))),
            responses =
            {
                    @ApiResponse(
                            responseCode = "200",
                            description = "Agent registration successful",
                            content = @Content(
                                    mediaType = MediaType.APPLICATION_JSON,
                                    schema = @Schema(implementation = RegisterResponseAdto.class))),
                    @ApiResponse(
                            responseCode = "400",
                            description = "Incomplete request, missing body or agent ID"),
                    @ApiResponse(
                            responseCode = "401",
                            description = "Missing authentication header")
            })
    public RegisterResponseAdto register(ExternalAgentAdto agent)
    {
        if (agent == null)
            throw new WebApplicationException(Response.status(Status.BAD_REQUEST).entity("No request body").build());

        if (agent.agentId == null || agent.agentId.isEmpty())
            throw new WebApplicationException(Response.status(Status.BAD_REQUEST).entity("No agentId").build());

        try
        {
            // InetAddress.getByName parses a literal address without a name lookup. On failure
            // only an error is logged, remoteIpAddr stays unset, and registration goes on.
            agent.remoteIpAddr = InetAddress.getByName(request.getRemoteAddr());
        }
        catch (UnknownHostException e)
        {
            LOG.error("Could not parse request IP: %s", request.getRemoteAddr());
        }
        agent.remoteClientName = AuditSession.getClientName(request);

        // The agent ID is stored on the HTTP session so that later requests on the same session
        // can be tied to this agent. It is stored before manager.register runs, so it remains even
        // if registration is rejected.
        getHttpRequest().getSession().setAttribute("agentid", agent.agentId);

        try
        {
            ExternalAgentDeviceManager manager = getDeviceManager();
            manager.register(agent);
            // The whole DTO, including the address and client name just added, is serialized with
            // the simple Gson for the log line.
            LOG.info("Registered agent %s", JsonElementUtil.toString(MetadataGsonBuilder.createSimpleGson(), agent));
        }
        catch (Throwable t)
        {
            // Catching Throwable also covers Errors, so no registration failure reaches the client
            // as an exception.
            LOG.error(t, "Rejected agent %s: %s", agent.agentId, t.getMessage());
            return null;
        }
        return new RegisterResponseAdto();
    }

    /**
     * Succeeds with an empty body unless the server is frozen. Authentication is relaxed to
     * NONE_DEVICE for this endpoint only.
     */
    @GET
    @Path("healthCheck")
    @PssPermissionRequired(type = ApiAuthType.NONE_DEVICE)
    @Operation(
            summary = "Health check",
            description = "Returns 200 if the server is healthy",
            responses =
            {
                    @ApiResponse(
                            responseCode = "200",
                            description = "Server is healthy"),
                    @ApiResponse(
                            responseCode = "503",
                            description = "Server is not healthy")
            })
    public void healthCheck()
    {
        throwIfServerFrozen();
    }

    private void throwIfServerFrozen()
    {
        // 503 is the only failure this check produces; any other server state passes.
        if (getLogic().isServerFrozen())
            throw new WebApplicationException(Response.Status.SERVICE_UNAVAILABLE);
    }

    /**
     * Validates the report and checks its sequence number on the request thread, then queues the
     * actual processing. Only the sequence check can make the caller see an error; problems found
     * during processing are not reported back.
     */
    @POST
    @Path("status")
    @Operation(
            summary = "Status",
            description = "Send a status update from an agent",
            requestBody = @RequestBody(
                    description = "Agent registration details",
                    required = true,
                    content = @Content(
                            mediaType = MediaType.APPLICATION_JSON,
                            schema = @Schema(implementation = ExternalAgentStatusAdto.class))),
            responses =
            {
                    @ApiResponse(
                            responseCode = "200",
                            description = "Status update accepted"),
                    @ApiResponse(
                            responseCode = "400",
                            description = "Incomplete request, missing body or missing/invalid agent ID"),
                    @ApiResponse(
                            responseCode = "401",
                            description = "Missing authentication header")
            })
    public void updateStatus(ExternalAgentStatusAdto status)
    {
        // The arrival time is taken before any validation or queueing, so device updates carry the
        // time of receipt and not the time the executor runs the task.
        final long now = System.currentTimeMillis();

        if (status == null)
            throw new WebApplicationException(Response.status(Status.BAD_REQUEST).entity("No request body").build());

        // The agent ID is validated before the session lookup below. Legacy hardware revisions are
        // normalised before the status is logged or processed.
        validateAgentId(status.agentId);
        status.fixupLegacyHwRevs();

        final var manager = getDeviceManager();
        var dockControllerLogic = getLogic().dockControllerLogic();
        final ExternalAgentSession agentSession = manager.getAgentSession(status.agentId);

        // A status whose sequence number is already recorded is dropped quietly with a normal
        // response. The rejection log shows the expected sequence number to help trace resends.
        if (!checkStatusSequenceNumber(agentSession, status))
        {
            LOG.info("rejected status: %s esn=%s", status, agentSession.getLastStatusSequenceNumber());
            return;
        }
        // Only statuses that pass the sequence check reach the status logger.
        manager.getStatusLogger().logStatus(status);

        // The client-certificate result, attached to the request by the certificate-validation
        // invoker, is read here on the request thread together with whether the caller's address
        // is private. This way the queued task needs nothing from the HTTP request.
        final ClientCertificateValidateResult clientCertificateResult = (ClientCertificateValidateResult) getHttpRequest().getAttribute(com.albenex.pss.manager.webserver.auth.PssCertificateValidationJaxrsInvoker.PSS_CLIENT_VERIFICATION_RESULT_ATTRIBUTE);
        final ClientSecurityInfo clientSecurityInfo = new ClientSecurityInfo(HttpUtil.isPrivate(getHttpRequest()), clientCertificateResult);

        // A status counts as incremental only when lastSequenceNumber is present and non-zero. For
        // example, lastSequenceNumber 0 or absent marks a full snapshot, and doStatus then removes
        // devices the snapshot leaves out.
        var incremental = status.lastSequenceNumber != null && status.lastSequenceNumber != 0;

        // The work is queued under the name "status-update". The endpoint has returned by the time
        // device and dock statuses are applied.
        manager.execute("status-update", () -> doStatus(agentSession, status, incremental, manager, dockControllerLogic, now, clientSecurityInfo));
    }

    /**
     * Steps run in a fixed order: mark the initial status, complete command responses, apply
     * device statuses, then apply dock statuses. Device removals and the dock controller device
     * list are updated only when deviceStatuses is present.
     */
    private void doStatus(ExternalAgentSession agentSession, ExternalAgentStatusAdto status, boolean incremental, ExternalAgentDeviceManager manager, DockControllerLogic dockControllerLogic, long now, ClientSecurityInfo clientSecurityInfo)
    {
        agentSession.setHaveInitialStatus();

        // Command responses are completed before device statuses are applied, with true passed for
        // every response in the report.
        if (status.commandResponses != null)
            for (ExternalAgentCommandResponseAdto response : status.commandResponses)
                agentSession.commandComplete(response, true);

        if (status.deviceStatuses != null)
        {
            // For a full snapshot this starts from every device the session knows, and each
            // reported DID is struck off. For example, if the session holds A, B and C and the
            // report lists A and C, B is passed to removeDeviceStatuses. Incremental reports use
            // null and remove only devices marked DISCONNECTED.
            HashSet<String> missingDeviceIds = !incremental ? new HashSet<>(agentSession.getDeviceIds()) : null;

            for (ExternalAgentDeviceAdto device : status.deviceStatuses)
            {
                // Entries without a DID are skipped. A warning is logged only when such an entry
                // claims to be connected.
                if (StringUtil.isEmpty(device.did))
                {
                    if (device.status == ExternalAgentDeviceStatus.CONNECTED)
                        LOG.warn("Ignoring device %s with no DID at %s", device.type, device.location);
                    continue;
                }

                boolean incrementalDevice;

                // A disconnected device is removed from the session, and its final update is
                // always sent as incremental.
                if (device.status == ExternalAgentDeviceStatus.DISCONNECTED)
                {
                    agentSession.removeDevice(device.did);
                    incrementalDevice = true;
                }
                else
                {
                    // When addDevice returns true, the device's update is sent as non-incremental.
                    // Otherwise it follows the report's own incremental flag.
                    incrementalDevice = agentSession.addDevice(device.did) ? false : incremental;

                    // A dock controller whose DID is the marker "usb-acs-not-a-dc" is not kept.
                    // The location is rewritten as a fresh USB location with no dock controller.
                    if (device.location != null && device.location.dockController != null && "usb-acs-not-a-dc".equals(device.location.dockController.did))
                    {
                        device.location.dockController = null;
                        device.location.usb = new UsbLocationAdto();
                    }
                    // A battery reported as charged is replaced with a new BatteryStatus of
                    // ChargerStatus.charge, but only for devices that
                    // isVt50WithDodgyChargerDetectionCircuit matches. The check runs after the DID
                    // emptiness test, so did is never empty there.
                    if (device.batteryStatus != null && device.batteryStatus.isCharged() && isVt50WithDodgyChargerDetectionCircuit(device))
                        device.batteryStatus = new BatteryStatus(ChargerStatus.charge);
                }
                // Every reported device with a DID gets an update here, disconnected ones
                // included.
                manager.updateDeviceStatus(agentSession, device, incrementalDevice, now, clientSecurityInfo);

                // Reported devices are struck off even when disconnected, so removeDeviceStatuses
                // never handles them a second time.
                if (missingDeviceIds != null)
                    missingDeviceIds.remove(device.did);
            }
            if (missingDeviceIds != null && !missingDeviceIds.isEmpty())
                manager.removeDeviceStatuses(agentSession, missingDeviceIds, now);

            // Runs after all device updates and removals, so the dock controller list reflects the
            // whole report.
            manager.updateDockControllerDeviceListIfRequired(agentSession);
        }

        // Each dock entry with a DID is forwarded with the same client security info; entries
        // without a DID are skipped.
        if (status.dockStatuses != null)
        {
            for (ExternalAgentDockAdto dockStatus : status.dockStatuses)
            {
                if (StringUtil.isEmpty(dockStatus.did))
                    continue;

                dockControllerLogic.updateDockStatus(dockStatus, clientSecurityInfo);
            }
        }
    }

    /**
     * Matches only 17-character DIDs that start with the 13-character prefix "00:c0:d4:10:2",
     * compared case-sensitively. It then decides on the character at index 13. If that character
     * is '0', index 15 must be '5' to '9': "00:c0:d4:10:20:7f" matches but "00:c0:d4:10:20:4f"
     * does not. Characters '1' to '4' always match, as in "00:c0:d4:10:23:00", and anything else,
     * as in "00:c0:d4:10:25:00", does not. A null did would throw.
     */
    static boolean isVt50WithDodgyChargerDetectionCircuit(ExternalAgentDeviceAdto device)
    {
        var did = device.did;

        // The length test comes first, so the charAt calls at 13 and 15 below are always in range.
        if (did.length() != 17 || !did.startsWith("00:c0:d4:10:2"))
            return false;

        var c = did.charAt(13);

        switch (c)
        {
            case '0':
                c = did.charAt(15);
                return  c >= '5' && c <= '9';

            case '1':
            case '2':
            case '3':
            case '4':
                return true;

            default:
                return false;
        }
    }

    /**
     * Full statuses are always accepted and reset the recorded number. An incremental status is
     * rejected with 400 if nothing is recorded, dropped if its sequenceNumber equals the recorded
     * one, and rejected with 400 if its lastSequenceNumber differs. For example, with 7 recorded,
     * seq 8/last 7 is accepted and 8 is recorded. A resend of seq 8 is then dropped. A later seq
     * 10/last 9 fails with "Expected lastSequenceNumber 8, got 9".
     */
    private boolean checkStatusSequenceNumber(ExternalAgentSession agentSession, ExternalAgentStatusAdto status)
    {
        if (status.lastSequenceNumber != null && status.lastSequenceNumber != 0)
        {
            final Integer lastReceivedStatusSequenceNumber = agentSession.getLastStatusSequenceNumber();

            if (lastReceivedStatusSequenceNumber == null)
                throw new WebApplicationException(Response.status(Status.BAD_REQUEST).entity("Can't accept incremental update - no previous update").build());

            // The duplicate test runs before the chain test; otherwise a resent status would fail
            // with 400 instead of being ignored.
            if (lastReceivedStatusSequenceNumber == status.sequenceNumber)
                return false;

            if (lastReceivedStatusSequenceNumber.intValue() != status.lastSequenceNumber.intValue())
                throw new WebApplicationException(Response.status(Status.BAD_REQUEST).entity("Expected lastSequenceNumber " + lastReceivedStatusSequenceNumber + ", got " + status.lastSequenceNumber).build());
        }
        // The new number is recorded here, before the queued processing runs, so the next report
        // is checked against it even if that processing has not finished.
        agentSession.setLastStatusSequenceNumber(status.sequenceNumber);
        return true;
    }

    /**
     * An agent's feeds are those of its HTTP session (the web socket feed it opens on the device port once
     * registered): its API key visit serves the one request only.
     */
    @Override
    protected SessionFeedsManager getSubscriptionManager()
    {
        // A manager is requested from the feeds logic for the current HTTP session on every call;
        // no manager is cached in this resource.
        return getLogic().feedsLogic().createManager(getHttpRequest().getSession());
    }

    /**
     * Adds the agent ID to the base subscription request so the feed can be bound to that agent's
     * session.
     */
    public static class ExternalAgentSubscriptionAdto extends CreateSubscriptionRequestAdto
    {
        public String agentId;
    }

    /**
     * Checks run in a fixed order: body, then feedId, then agentId, each failing with 400. Only
     * then is the feed controller looked up.
     */
    @POST
    @Path("subscribe")
    @Operation(
            summary = "Subscribe",
            description = "Create a subscription to receive command events",
            requestBody = @RequestBody(
                    description = "Create agent subscription request",
                    required = true,
                    content = @Content(
                            mediaType = MediaType.APPLICATION_JSON,
                            schema = @Schema(implementation = ExternalAgentSubscriptionAdto.class))),
            responses =
            {
                    @ApiResponse(
                            responseCode = "200",
                            description = "Subscription created",
                            content = @Content(
                                    mediaType = MediaType.APPLICATION_JSON,
                                    schema = @Schema(implementation = CreateSubscriptionResponseAdto.class))),
                    @ApiResponse(
                            responseCode = "400",
                            description = "Incomplete request, missing body or feed ID"),
                    @ApiResponse(
                            responseCode = "401",
                            description = "Missing authentication header")
            })
    public CreateSubscriptionResponseAdto subscribe(ExternalAgentSubscriptionAdto data)
    {
        if (data == null)
            throw new WebApplicationException(Response.status(Status.BAD_REQUEST).entity("No request body").build());

        if (data.feedId == null || data.feedId.isEmpty())
            throw new WebApplicationException(Response.status(Status.BAD_REQUEST).entity("No feedId").build());

        validateAgentId(data.agentId);

        FeedController controller = getFeedController(data.feedId);

        final var manager = getDeviceManager();
        final ExternalAgentSession agentSession = manager.getAgentSession(data.agentId);

        // Constructing the subscription already registers it with the agent session, before the
        // controller knows about it.
        final ExternalAgentSubscription subscription = new ExternalAgentSubscription(controller, agentSession);
        controller.addSubscription(subscription);

        // The response carries whatever ID the subscription holds after addSubscription, as stored
        // through setId.
        return new CreateSubscriptionResponseAdto(subscription.getId());
    }

    /**
     * Links an agent session's command queue to a feed. commandsAdded asks the feed to raise an
     * event, and addToEventSet then takes the session's new commands for this subscription. The
     * first call always writes an entry; later calls write one only when there are commands.
     */
    public static final class ExternalAgentSubscription implements FeedSubscription
    {
        private final FeedController feed;
        private final ExternalAgentSession agentSession;
        private int subscriptionId;
        /**
         * Stays false until the first entry has been written, which forces that first entry even
         * when the command list is empty.
         */
        private boolean sentEvent;

        protected ExternalAgentSubscription(FeedController feed, ExternalAgentSession agentSession)
        {
            this.feed = feed;
            this.agentSession = agentSession;
            // Both fields are assigned before the session is given this subscription, so the
            // session never sees it without its feed or session. The ID is still unset at this
            // point.
            agentSession.setSubscription(this);
        }

        public void commandsAdded()
        {
            feed.triggerEvent();
        }

        @Override
        public void addToEventSet(FeedEventSetAdto<FeedEventAdto> eventSet)
        {
            List<ExternalAgentCommandAdto> commands = agentSession.getNewCommands(this);

            // Example: on the first event with no pending commands, an AgentCommands entry holding
            // the empty or null list is still sent. On later events with no commands, nothing is
            // added for this subscription.
            if (sentEvent && (commands == null || commands.isEmpty())) // not required if there are no commands
                return;

            // The entry is keyed by the ID the feed assigned, so the agent can match it to the ID
            // returned by subscribe.
            eventSet.data.put(subscriptionId, new FeedEventAdto.AgentCommands(commands));
            sentEvent = true;
        }

        @Override
        public void setId(int id)
        {
            this.subscriptionId = id;
        }

        @Override
        public int getId()
        {
            return subscriptionId;
        }

        @Override
        public void close()
        {
            // Only detaches from the session; the feed itself stays open.
            agentSession.removeSubscription(this);
        }

        public void tearDown()
        {
            // Closes the whole feed with HTTP 410 Gone and a fixed reason. close, by contrast,
            // only detaches this subscription.
            feed.close("external agent session closed", HttpServletResponse.SC_GONE);
        }

        public void extendForRenumeration()
        {
            // Extends the feed's life by REENUMERATION_FEED_EXTENSION_TIME_MS.
            feed.extend(REENUMERATION_FEED_EXTENSION_TIME_MS);
        }
    }

    /**
     * This JAX-RS sub-resource locator has no HTTP method annotation. It hands every
     * /external/keys request to a new KeysResource built from the resource context, and is hidden
     * from the OpenAPI output.
     */
    @Path("keys")
    @Hidden
    public KeysResource getKeys()
    {
        return new KeysResource(getResourceContext());
    }

    private static class CreateFieldTripAdto
    {
        public CreateFieldTripAdto(int fieldTripIdentifier, int deviceIdentifier, int basestationIdentifier, String uuid)
        {
            this.fieldTripIdentifier = fieldTripIdentifier;
            this.deviceIdentifier = deviceIdentifier;
            this.basestationIdentifier = basestationIdentifier;
            this.uuid = uuid;
        }

        public int fieldTripIdentifier;
        public int deviceIdentifier;
        public int basestationIdentifier;
        public String uuid;
    }

    @GET
    @Path("timezone")
    @Operation(
            summary = "Get time zone",
            description = "Get the server's current time zone offset in milliseconds from UTC",
            responses =
            {
                    @ApiResponse(
                            responseCode = "200",
                            description = "Current time zone offset",
                            content = @Content(
                                    mediaType = MediaType.APPLICATION_JSON,
                                    schema = @Schema(implementation = String.class)))
            })
    public String getTimeZone()
    {
        // The offset is computed fresh on each call and returned as a decimal string. For example,
        // a zone one hour ahead of UTC gives "3600000".
        return Integer.toString(TimeZoneUtil.getCurrentUTCOffsetMillisUncached());
    }

    /**
     * Carries the raw scan input with the agent ID. The no-argument constructor lets a
     * deserializer create the object before setting its fields.
     */
    public static class TouchAssignDataAdto
    {
        public String agentId;
        public String input;

        protected TouchAssignDataAdto()
        {
        }

        public TouchAssignDataAdto(String agentId, String input)
        {
            this.agentId = agentId;
            this.input = input;
        }
    }

    /**
     * Checks run in order: body, agentId, then input, each failing with 400. The scan itself is
     * processed later on the touch-assign executor, so its errors are only logged and never reach
     * the caller.
     */
    @POST
    @Path("touchAssignScan")
    @Operation(
            summary = "Touch assign scan",
            description = "Process a touch assign scan from an agent",
            requestBody = @RequestBody(
                    description = "Touch assign scan data",
                    required = true,
                    content = @Content(
                            mediaType = MediaType.APPLICATION_JSON,
                            schema = @Schema(implementation = TouchAssignDataAdto.class))),
            responses =
            {
                    @ApiResponse(
                            responseCode = "204",
                            description = "Scan accepted"),
                    @ApiResponse(
                            responseCode = "400",
                            description = "Incomplete request, missing body or missing/invalid agent ID"),
                    @ApiResponse(
                            responseCode = "401",
                            description = "Missing authentication header")
            })
    public void touchAssignScan(TouchAssignDataAdto data)
    {
        if (data == null)
            throw new WebApplicationException(Response.status(Status.BAD_REQUEST).entity("No request body").build());

        validateAgentId(data.agentId);

        if (data.input == null || data.input.isEmpty())
            throw new WebApplicationException(Response.status(Status.BAD_REQUEST).entity("No input").build());

        // The trace span is opened on the request thread under the agent's ID and handed to the
        // executor task, which owns closing it.
        var span = getLogic().traceRecorder(data.agentId).startSpan("ExternalAgentResource.touchAssignScan");

        final var manager = getDeviceManager();
        final ExternalAgentSession agentSession = manager.getAgentSession(data.agentId);

        // Scans go to the device logic's dedicated touch-assign executor rather than the device
        // manager's executor used for statuses.
        var exec = getLogic().deviceLogic().getTouchAssignExecutor();
        exec.execute(() ->
        {
            try
            {
                // The session is looked up before queueing, so the task uses the session current
                // at the time of the request.
                agentSession.touchAssignScan(data.input, span);
            }
            catch (Throwable t)
            {
                // Any Throwable is caught so that a failing scan cannot escape the executor task;
                // the input is included in the log.
                LOG.error(t, "Error processing RFID scan %s", data.input);
            }
            finally
            {
                // The span is closed whether processing succeeds or fails.
                span.close();
            }
        });
    }

    @POST
    @Path("serverauth")
    @Operation(
            summary = "Authenticate server",
            description = "Challenge the server to prove ownership of an access control key",
            requestBody = @RequestBody(
                    description = "Challenge data",
                    required = true,
                    content = @Content(
                            mediaType = MediaType.APPLICATION_JSON,
                            schema = @Schema(implementation = ExternalAgentChallengeAdto.class))),
            responses =
            {
                    @ApiResponse(
                            responseCode = "200",
                            description = "Authentication challenge response",
                            content = @Content(
                                    mediaType = MediaType.APPLICATION_JSON,
                                    schema = @Schema(implementation = ExternalAgentChallengeResponseAdto.class))),
                    @ApiResponse(
                            responseCode = "401",
                            description = "Missing authentication header")
            })
    public ExternalAgentChallengeResponseAdto respondToChallenge(ExternalAgentChallengeAdto challenge)
    {
        // An unknown key returns this object with response left unset, still as a normal 200 and
        // not an error.
        ExternalAgentChallengeResponseAdto response = new ExternalAgentChallengeResponseAdto();

        // The server's own key is tried first. A shareable key is looked up when the fingerprint
        // differs, or when there is no reset key.
        Key key = Key.reset(getLogic().getInitSettings());

        if (key == null || !StringUtil.areEqual(challenge.keyFingerprint, key.getFingerprint()))
            key = getLogic().shareableKeyLogic().getShareableKey(challenge.keyFingerprint);

        if (key == null)
        {
            // Set.add returns true only the first time a fingerprint is added, and the scheduled
            // task removes it after five minutes. For example, an unknown fingerprint seen at 0
            // and 2 minutes is warned about once; seen again at 6 minutes it is warned about
            // again.
            if (repeatedLogMessages.add(challenge.keyFingerprint))
            {
                getLogic().scheduleLongTask(() -> repeatedLogMessages.remove(challenge.keyFingerprint), 5, TimeUnit.MINUTES);
                LOG.warn("Challenge for unknown key \"%s\", fingerprint=%s", challenge.keyDesc, challenge.keyFingerprint);
            }
            return response;
        }
        // The reply to the agent's challenge is computed from whichever key was found, the reset
        // key or a shareable key.
        response.response = ChallengeAuth.generateResponse(challenge.challenge, key);
        return response;
    }

    /**
     * Streams a whole upgrade image found by the dock controller logic. When the requesting
     * session has a known agent and the image length is above zero, the stream is wrapped so that
     * bytes read are reported to the agent's location controller.
     */
    @GET
    @Path("firmware/{imageId}")
    @Operation(
            summary = "Get firmware image",
            description = "Retrieve the full firmware image identified by imageId.",
            responses =
            {
                    @ApiResponse(
                            responseCode = "200",
                            description = "Firmware image stream",
                            content = @Content(mediaType = MediaType.APPLICATION_OCTET_STREAM)),
                    @ApiResponse(
                            responseCode = "404",
                            description = "Image not found")
            })
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public FileStoreReadable getFirmware(@PathParam("imageId") String imageId)
    {
        // An unknown imageId gives 404 before any read is attempted.
        DeviceImageFileSlice upgradeImage = getLogic().dockControllerLogic().getUpgradeImage(imageId);
        if (upgradeImage == null)
            throw new WebApplicationException(Status.NOT_FOUND);

        FileStoreReadable readableImage;

        try
        {
            // Any read failure, whatever its type, is logged and returned as 400.
            readableImage = getLogic().deviceLogic().imageAccess().read(upgradeImage);
        }
        catch (Throwable t)
        {
            LOG.error(t, "Cannot read image %s", imageId);
            throw badRequest("Cannot read image " + imageId);
        }

        // The agent is found through the ID stored on the HTTP session, not from a request
        // parameter. Without a session agent, the image is streamed without progress reporting.
        var agentSession = getDeviceManager().getAgentSession(getAgentIDFromSession());

        if (agentSession != null)
        {
            var dcc = agentSession.getAgentLocation();
            long fileSize = upgradeImage.length;

            // A zero-length image is streamed without wrapping, so the Progress object always gets
            // a positive total.
            if (fileSize > 0)
            {
                Progress progress = new Progress(fileSize, null, dcc::firmwareDownloadProgressChange);
                readableImage = new FileStoreReadableWithProgress(readableImage, progress);
            }
        }

        return readableImage;
    }

    /**
     * The optional deviceId is used only to write an upgrade audit entry; the tag is passed as
     * null.
     */
    @GET
    @Path("firmware/{imageId}/{subimgId}")
    @Operation(
            summary = "Get firmware sub-image",
            description = "Retrieve a firmware sub-image identified by imageId and subimgId. Supports HTTP Range for partial downloads. Optional deviceId query parameter is used for audit.",
            responses =
            {
                    @ApiResponse(
                            responseCode = "200",
                            description = "Firmware sub-image stream",
                            content = @Content(mediaType = MediaType.APPLICATION_OCTET_STREAM)),
                    @ApiResponse(
                            responseCode = "206",
                            description = "Partial firmware sub-image stream (Range request)",
                            content = @Content(mediaType = MediaType.APPLICATION_OCTET_STREAM)),
                    @ApiResponse(
                            responseCode = "404",
                            description = "Sub-image not found"),
                    @ApiResponse(
                            responseCode = "416",
                            description = "Requested range not satisfiable")
            })
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public FileStoreReadable getFirmwareWithDid(@PathParam("imageId") String imageId, @PathParam("subimgId") String subimgId,
                                                @QueryParam("deviceId") String deviceId,
                                                @HeaderParam("Range") RangeHeader range, @Context HttpServletResponse response)
    {
        return getFirmware(imageId, subimgId, null, deviceId, range, response);
    }

    /**
     * Passes a null DID, so tagged downloads never write an upgrade audit entry.
     */
    @GET
    @Path("firmware/{imageId}/{subimgId}/{tag}")
    @Operation(
            summary = "Get tagged firmware sub-image",
            description = "Retrieve a firmware sub-image identified by imageId, subimgId and tag. Supports HTTP Range for partial downloads.",
            responses =
            {
                    @ApiResponse(
                            responseCode = "200",
                            description = "Firmware sub-image stream",
                            content = @Content(mediaType = MediaType.APPLICATION_OCTET_STREAM)),
                    @ApiResponse(
                            responseCode = "206",
                            description = "Partial firmware sub-image stream (Range request)",
                            content = @Content(mediaType = MediaType.APPLICATION_OCTET_STREAM)),
                    @ApiResponse(
                            responseCode = "404",
                            description = "Sub-image not found"),
                    @ApiResponse(
                            responseCode = "416",
                            description = "Requested range not satisfiable")
            })
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public FileStoreReadable getFirmware(@PathParam("imageId") String imageId, @PathParam("subimgId") String subimgId,
                                         @PathParam("tag") String tag,
                                         @HeaderParam("Range") RangeHeader range, @Context HttpServletResponse response)
    {
        return getFirmware(imageId, subimgId, tag, null, range, response);
    }

    /**
     * Only the Range header's start is used. Image access then returns the bytes from that offset
     * to the end of the image. A found image is audited when a DID is given and then returned.
     * Each exception type maps to its own status.
     */
    private FileStoreReadable getFirmware(String imageId, String subimgId, String tag, String did,
                                          RangeHeader range, HttpServletResponse response)
    {
        try
        {
            Long offset = range == null ? null : range.getFrom();
            FileStoreReadable upgradeImage = getLogic().deviceLogic().imageAccess().read(imageId, subimgId, tag, offset);

            if (upgradeImage != null)
            {
                // The audit runs before streaming and only for images that were found. An unknown
                // DID makes the call fail with 400, so the image is not sent.
                auditDeviceUpgradeIfRequired(did);

                if (offset != null)
                {
                    // getLength counts only the bytes remaining after the offset, so the full size
                    // is offset plus remaining. Example: offset 1000 with 4000 remaining gives
                    // total 5000, status 206 and "Content-Range: bytes 1000-4999/5000".
                    long len = offset + upgradeImage.getLength();

                    response.setStatus(Status.PARTIAL_CONTENT.getStatusCode());
                    response.addHeader("Content-Range", "bytes " + offset + "-" + (len - 1) + "/" + len);
                }
                return upgradeImage;
            }
        }
        catch (ImageNotFoundException e)
        {
        }
        catch (InvalidOffsetException e)
        {
            LOG.error("Unsatisfiable sub-image range request %s/%s/%s: %s", imageId, subimgId, tag, e.getMessage());
            throw new WebApplicationException(Response.status(Response.Status.REQUESTED_RANGE_NOT_SATISFIABLE).
                                                       header("Content-Range", "bytes */" + e.length).build());
        }
        catch (FileStoreLockException | RemoteImageException | CannotReadImageException | InvalidImageException | FileStoreUnavailableException | FileNotFoundException e)
        {
            // All storage and image access failures are grouped into one 400 carrying the image,
            // sub-image and tag path.
            LOG.error("Cannot access image %s/%s/%s: %s", imageId, subimgId, tag, e.getMessage());
            throw badRequest("Cannot access image " + imageId + "/" + subimgId + "/" + tag);
        }
        // Reached when the read returns null or throws ImageNotFoundException, which is caught
        // silently above; both give 404.
        throw new WebApplicationException(Status.NOT_FOUND);
    }

    /**
     * Does nothing for a null or empty DID. A DID with no device controller gives 400. Otherwise
     * an audit entry is written with the current audit session, the user and the affected device,
     * using the DEVICE_UPGRADE_WITH_DID template with the DID as its parameter.
     */
    private void auditDeviceUpgradeIfRequired(String did)
    {
        if (StringUtil.isEmpty(did))
            return;

        var dc = getLogic().deviceLogic().findDeviceController(did);
        if (dc == null)
            throw badRequest("Unknown Device with DID " + did + " trying to upgrade");

        getLogic().auditLogic().logAudit(AuditEntryBuilder.create(getAuditSession())
                                         .withUser(getAuditUser())
                                         .withSafeAffectedDevice(dc.getDevice()),
                                         AuditTemplateType.DEVICE_UPGRADE_WITH_DID, did);
    }

    /**
     * Accepts a report keyed by its own deviceId rather than an agent ID. A missing body or
     * deviceId is rejected before the report reaches the mobile report handler.
     */
    @POST
    @Path("mobileReport")
    @Hidden
    public void mobileReport(ExternalAgentMobileReportAdto report)
    {
        if (report == null)
            throw noData();
        if (StringUtil.isEmpty(report.deviceId))
            throw badRequest("deviceId missing");

        deviceLogic().mobileReports().handleMobileReport(report);
    }

    /**
     * The session must already expect a key for this request; otherwise the response is 404. That
     * check comes before the try block, so it is never turned into a 500. Purpose signing goes to
     * the footage signing certificate logic, and any other purpose, null included, goes to the
     * client certificate logic. A signing failure gives 400 and any other Throwable gives 500.
     */
    @POST
    @Path("sign-certificate")
    @Operation(
            summary = "Sign public key certificate",
            description = "Sign a public key certificate signing request (CSR) from an agent device",
            requestBody = @RequestBody(
                    description = "Certificate signing request details",
                    required = true,
                    content = @Content(
                            mediaType = MediaType.APPLICATION_JSON,
                            schema = @Schema(implementation = ExternalAgentDeviceCsrAdto.class))),
            responses =
            {
                    @ApiResponse(
                            responseCode = "200",
                            description = "Signed certificate",
                            content = @Content(
                                    mediaType = MediaType.APPLICATION_JSON,
                                    schema = @Schema(implementation = X509CertificateAdto.class))),
                    @ApiResponse(
                            responseCode = "400",
                            description = "Incomplete request, missing body or missing/invalid agent ID"),
                    @ApiResponse(
                            responseCode = "401",
                            description = "Missing authentication header"),
                    @ApiResponse(
                            responseCode = "404",
                            description = "Unexpected signing request")
            })
    public X509CertificateAdto signPublicKeyCertificate(ExternalAgentDeviceCsrAdto request)
    {
        if (request == null)
            throw noData();

        validateAgentId(request.agentId);

        LOG.info("sign-certificate: did %s purpose %s", request.did, request.purpose);

        var agentSession = getDeviceManager().getAgentSession(request.agentId);

        // The expected key spec is passed to the signer along with the CSR, so the certificate is
        // issued against what the session expected.
        GenerateKeySpecAdto keySpec = agentSession.getExpectedKeySpec(request);

        if (keySpec == null)
            throw new WebApplicationException(Status.NOT_FOUND);

        try
        {
            CertificateLogic certificateLogic = getLogic().certificateLogic();

            if (request.purpose == GenerateCertificatePurpose.signing)
                return certificateLogic.mkCertAdto(certificateLogic.footageSigningCertLogic().signDeviceFootageCertRequest(request.did, request.csr, keySpec));
            else
                return certificateLogic.mkCertAdto(certificateLogic.vmaCertLogic().signDeviceClientCertRequest(request.did, request.csr, keySpec));
        }
        catch (CertificateSigningException e)
        {
            LOG.error(e, "Failed to sign CSR for agent %s", request.agentId);
            throw new WebApplicationException("Failed to sign CSR", e, Status.BAD_REQUEST);
        }
        catch (Throwable t)
        {
            LOG.error(t, "Failed to sign certificate");
            throw new WebApplicationException("Error signing certificate", t, 500);
        }
    }

    /**
     * This sub-resource locator serves /external/push. It resolves a VideoFileProvider on each
     * request and gives the push resource a reference to this resource.
     */
    @Path("push")
    @Hidden
    public ExternalAgentFilePushResource getEventResource()
    {
        var videoFileProvider = dependencyResolver().getInstanceOf(VideoFileProvider.class);
        return new ExternalAgentFilePushResource(this, videoFileProvider);
    }

    public static class DcBasStatusAdto
    {
        public String agentId;
        public DockControllerBasState state;

        protected DcBasStatusAdto()
        {
        }

        public DcBasStatusAdto(String agentId, DockControllerBasState state)
        {
            this.agentId = agentId;
            this.state = state;
        }
    }

    /**
     * The audit session is captured on the request thread and used later by the queued
     * "bas-status" task.
     */
    @POST
    @Path("dcBasStatus")
    @Hidden
    public void basStatus(DcBasStatusAdto data)
    {
        if (data == null)
            throw new WebApplicationException(Response.status(Status.BAD_REQUEST).entity("No request body").build());

        validateAgentId(data.agentId);

        if (data.state == null)
            throw new WebApplicationException(Response.status(Status.BAD_REQUEST).entity("No input").build());

        final var manager = getDeviceManager();
        final ExternalAgentSession agentSession = manager.getAgentSession(data.agentId);

        var logic = getLogic();
        var session = getAuditSession();
        manager.execute("bas-status", () ->
                        {
                            // The agent's location is read when the task runs, not when the
                            // request arrives. If the agent has no location then, the BAS state is
                            // dropped without any error.
                            DockControllerController dc = agentSession.getAgentLocation();
                            if (dc != null)
                                logic.dockControllerLogic().updateBasState(dc, data.state, session);
                        });
    }

    /**
     * Fields are checked in a fixed order and the first missing one is named in the 400. An
     * unknown userId also gives 400 before any preferences are stored.
     */
    @POST
    @Path("officerpreferences")
    @Hidden
    public void updateOfficerPreferences(ExternalAgentOfficerPreferencesAdto adto)
    {
        if (adto == null)                throw noData();

        if (adto.userId == null)         throw badRequest("Missing user ID");
        if (adto.deviceType == null)     throw badRequest("Missing device type");
        if (adto.deviceSubType == null)  throw badRequest("Missing device subtype");
        if (adto.data == null)           throw badRequest("Missing officer preferences data");

        Logic logic = getLogic();

        PssUserOrGroup user = logic.userAndGroupLogic().getPssUser(adto.userId);
        if (user == null)
            throw badRequest("User with ID " + adto.userId + " not found");

        logic.userAndGroupLogic().updateOfficerPreferences(user, adto.deviceType, adto.deviceSubType, adto.data);
    }

    /**
     * Only EcmsClientException is turned into a 500 here; any other exception passes out
     * unchanged.
     */
    @GET
    @Path("ecmsPublicKey")
    @Hidden
    public EcmPublicKeyAdto getEcmsPublicKey()
    {
        try
        {
            return getLogic().usbTransferLogic().getPublicKey();
        }
        catch (EcmsClientException e)
        {
            LOG.error(e, "Failed to get ECMS public key");
            throw new WebApplicationException("Failed to get ECMS key", 500);
        }
    }

    /**
     * categories is passed unchanged to the push-notification subscription and read back through
     * getCategories. If the JSON leaves it out, the int field stays 0.
     */
    public static class NotificationSubscriptionAdto extends ExternalAgentSubscriptionAdto
    {
        public int categories;
    }

    /**
     * Links an agent session's push notifications to a feed, in the same way as
     * ExternalAgentSubscription. Unlike that class, it writes an entry only when there are
     * notifications, even on the first event, and it has no feed extension.
     */
    public static final class ExternalAgentPushNotificationSubscription implements FeedSubscription
    {
        private final FeedController feed;
        private final ExternalAgentSession agentSession;
        private final int supportedCategories;
        private int subscriptionId;

        public ExternalAgentPushNotificationSubscription(FeedController feed, ExternalAgentSession agentSession, int supportedCategories)
        {
            this.feed = feed;
            this.agentSession = agentSession;
            this.supportedCategories = supportedCategories;
            // The session is given this subscription once all final fields are set; the ID is
            // assigned later through setId.
            agentSession.setPushNotificationSubscription(this);
        }

        @Override
        public void setId(int id)
        {
            subscriptionId = id;
        }

        @Override
        public int getId()
        {
            return subscriptionId;
        }

        public int getCategories()
        {
            return supportedCategories;
        }

        /**
         * Only asks the feed to raise an event. The notifications themselves are fetched in
         * addToEventSet.
         */
        public void notificationsAdded()
        {
            feed.triggerEvent();
        }

        @Override
        public void addToEventSet(FeedEventSetAdto<FeedEventAdto> eventSet)
        {
            List<ExternalAgentNotificationAdto> notifications = agentSession.getPushNotifications(this);

            // An empty or null list adds nothing, so an event set may carry no entry for this
            // subscription.
            if (notifications == null || notifications.isEmpty())
                return;

            eventSet.data.put(subscriptionId, new FeedEventAdto.AgentNotifications(notifications));
        }

        @Override
        public void close()
        {
            agentSession.removePushNotificationSubscription(this);
        }

        public void tearDown()
        {
            // Closes the whole feed with 410 Gone, while close only detaches from the session.
            feed.close("external agent session closed", HttpServletResponse.SC_GONE);
        }
    }

    /**
     * Follows subscribe step for step: checks body, feedId and agentId in order, looks up the
     * feed, and registers the subscription with the session. It also passes the requested
     * categories.
     */
    @POST
    @Path("subscribe-notifications")
    @Operation(
            summary = "Subscribe Notifications",
            description = "Create a subscription to receive notifications",
            requestBody = @RequestBody(
                    description = "Create notification subscription request",
                    required = true,
                    content = @Content(
                            mediaType = MediaType.APPLICATION_JSON,
                            schema = @Schema(implementation = NotificationSubscriptionAdto.class))),
            responses =
            {
                    @ApiResponse(
                            responseCode = "200",
                            description = "Subscription created",
                            content = @Content(
                                    mediaType = MediaType.APPLICATION_JSON,
                                    schema = @Schema(implementation = CreateSubscriptionResponseAdto.class))),
                    @ApiResponse(
                            responseCode = "400",
                            description = "Incomplete request, missing body or feed ID"),
                    @ApiResponse(
                            responseCode = "401",
                            description = "Missing authentication header")
            })
    public CreateSubscriptionResponseAdto subscribeNotifications(NotificationSubscriptionAdto data)
    {
        if (data == null)
            throw new WebApplicationException(Response.status(Status.BAD_REQUEST).entity("No request body").build());

        if (data.feedId == null || data.feedId.isEmpty())
            throw new WebApplicationException(Response.status(Status.BAD_REQUEST).entity("No feedId").build());

        validateAgentId(data.agentId);

        FeedController controller = getFeedController(data.feedId);

        final var manager = getDeviceManager();
        final ExternalAgentSession agentSession = manager.getAgentSession(data.agentId);

        final ExternalAgentPushNotificationSubscription subscription = new ExternalAgentPushNotificationSubscription(controller, agentSession, data.categories);
        controller.addSubscription(subscription);

        return new CreateSubscriptionResponseAdto(subscription.getId());
    }
}
