/*
 * Serves the /bas endpoints for device-authenticated agents: issuing an API key for the dock
 * controller tied to an agent session, listing content hashes from the BAS cache, serving byte
 * chunks of that content, and taking batches of RTA events that become audit log entries. The hash
 * and chunk endpoints first check the request's version parameters with
 * RtaDcRequestParameterValidator, then read from the BasCache held by the dock controller logic.
 * Uploaded events go through a chain of steps. processEventLogs matches the agent to its
 * controller, executeRtaLogProcessing walks the events, auditLogsForReceivedEvent resolves the
 * device, doLogForUserInData resolves the user, and doLog writes the entry. Each step returns how
 * many entries were written, and those counts feed the summary log.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.logic.device.ExternalAgentDeviceManager;
import com.albenex.pss.manager.logic.device.ExternalAgentSession;
import com.albenex.pss.manager.logic.dockcontroller.BasCache;
import com.albenex.pss.manager.logic.dockcontroller.DockControllerBasConfiguration;
import com.albenex.pss.manager.logic.dockcontroller.DockControllerController;
import com.albenex.pss.manager.logic.dockcontroller.bas.DcHashSetAdto;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.AuditLocation;
import com.albenex.pss.manager.model.AuditLog;
import com.albenex.pss.manager.model.AuditUser;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.webserver.api.bas.BasEventType;
import com.albenex.pss.manager.webserver.api.dto.BasEventAdto;
import com.albenex.pss.manager.webserver.api.dto.BasEventsAdto;
import com.albenex.pss.manager.webserver.api.dto.dockcontroller.DockControllerBasConfigurationAdto;
import com.albenex.pss.manager.webserver.auth.ApiAuthType;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.time.Instant;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.stereotype.Controller;

@Controller
@jakarta.ws.rs.Path("/bas")
public class ExternalBasAgentResource extends AgentResource
{
    private static final Log LOG = Log.makeLog();

    /**
     * Request body for generate. did is required, and agentId selects the agent session whose dock
     * controller must carry that did.
     */
    public static class GenerateBasApiKeyAdto
    {
        public String agentId;
        public String did;
    }

    @POST
    @jakarta.ws.rs.Path("generate")
    @PssPermissionRequired(type = ApiAuthType.DEVICE, value = PssPermission.BAS_BOOTSTRAP)
    public DockControllerBasConfigurationAdto generateApiKey(GenerateBasApiKeyAdto adto)
    {
        // Only did is checked here. A null or unknown agentId gives no session and ends in the 404
        // below.
        if (adto == null || StringUtil.isEmpty(adto.did))
        {
            LOG.info("Missing request data");
            throw new WebApplicationException(Response.status(Status.BAD_REQUEST).build());
        }
        ExternalAgentDeviceManager manager = getDeviceManager();
        ExternalAgentSession agentSession = manager.getAgentSession(adto.agentId);
        if (agentSession != null)
        {
            DockControllerController dcc = agentSession.getAgentLocation();
            // A key is issued only when the session's dock controller has the requested did. A
            // mismatch falls through to the 404.
            if (StringUtil.areEqual(dcc.getDid(), adto.did))
            {
                // Starts as an empty configuration, which createBasApiKeyForConfiguration fills in
                // before it is wrapped in the response DTO.
                DockControllerBasConfiguration config = new DockControllerBasConfiguration();
                try
                {
                    getLogic().dockControllerLogic().createBasApiKeyForConfiguration(dcc.getDid(), config, getAuditSession());
                    return new DockControllerBasConfigurationAdto(config);
                } catch (Throwable e)
                {
                    // Every Throwable, Errors included, is logged and reported as a 500 with no
                    // body.
                    LOG.error(e, "Unexpected error generating RTA api key");
                    throw new WebApplicationException(Response.status(Status.INTERNAL_SERVER_ERROR).build());
                }
            }
        }
        // Reached both when no session exists and when the did does not match.
        LOG.info("No matching device for RTA api key request : %s", adto.did);
        throw new WebApplicationException(Response.status(Status.NOT_FOUND).build());
    }

    @GET
    @jakarta.ws.rs.Path("hashes")
    @PssPermissionRequired(type = ApiAuthType.DEVICE, value = PssPermission.BAS_AGENT_CONNECT)
    public Response getHashes(@QueryParam("dcVersion") String dcVersion, @QueryParam("dcMinRtaVersion") String dcMinRtaVersion,
            @QueryParam("apiVersion") String apiVersion)
    {
        // Uses the same validator as the data endpoint, but a failure here answers 406 while the
        // data endpoint answers 400.
        final boolean valid = new RtaDcRequestParameterValidator(getLogic().getInitSettings()).validRtaRequestParams(dcVersion, dcMinRtaVersion,
                apiVersion);
        if (valid)
        {
            return Response.ok(handleGetHashes()).build();
        }
        else
        {
            return Response.status(Status.NOT_ACCEPTABLE).build();
        }
    }

    private DcHashSetAdto handleGetHashes()
    {
        BasCache basCache = getLogic().dockControllerLogic().getBasCache();
        if (basCache == null)
        {
            // Thrown rather than returned; the JAX-RS runtime turns it into a 404 response.
            throw new WebApplicationException(Status.NOT_FOUND);
        }
        return basCache.getHashes();
    }

    @GET
    @jakarta.ws.rs.Path("data/{hash}")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    @PssPermissionRequired(type = ApiAuthType.DEVICE, value = PssPermission.BAS_AGENT_CONNECT)
    public Response userData(@PathParam("hash") String hash, @QueryParam("o") Long offset, @QueryParam("s") Integer size,
            @QueryParam("dcVersion") String dcFirmwareVersion, @QueryParam("dcMinRtaVersion") String dcMinRtaVersion,
            @QueryParam("apiVersion") String apiVersion)
    {
        final boolean valid = new RtaDcRequestParameterValidator(getLogic().getInitSettings()).validRtaRequestParams(dcFirmwareVersion, dcMinRtaVersion,
                apiVersion);
        if (valid)
        {
            return handleGetDataRequest(hash, offset, size);
        }
        else
        {
            return Response.status(Status.BAD_REQUEST).build();
        }
    }

    private Response handleGetDataRequest(String hash, Long offset, Integer size)
    {
        BasCache basCache = getLogic().dockControllerLogic().getBasCache();
        if (basCache == null)
        {
            return Response.status(Status.NOT_FOUND).build();
        }
        try
        {
            // Missing query values default to offset 0 and size Integer.MAX_VALUE. For example,
            // o=1024 with no s becomes fetchChunk(hash, 1024, Integer.MAX_VALUE), asking for
            // everything from byte 1024 onward.
            byte[] data = basCache.fetchChunk(hash, offset == null ? 0 : offset, size == null ? Integer.MAX_VALUE : size);
            return Response.ok(data).type(MediaType.APPLICATION_OCTET_STREAM_TYPE).build();
        } catch (FileNotFoundException e)
        {
            return Response.status(Status.NOT_FOUND).build();
        } catch (IOException e)
        {
            // Other I/O failures also answer 404, but they are logged with the requested offset
            // and size.
            LOG.info("Error retrieving RTA data chunk: %s (%s, %s)", e.getMessage(), offset, size);
            return Response.status(Status.NOT_FOUND).build();
        }
    }

    @POST
    @jakarta.ws.rs.Path("eventLogs")
    @PssPermissionRequired(type = ApiAuthType.DEVICE, value = PssPermission.BAS_AGENT_CONNECT)
    public Response processEventLogs(BasEventsAdto adto)
    {
        if (adto == null || adto.events == null || adto.events.isEmpty())
        {
            LOG.info("No RTA event logs provided");
            return Response.status(Status.BAD_REQUEST).build();
        }
        DockControllerController dockControllerController = getLogic().dockControllerLogic().findDockController(adto.did);
        if (dockControllerController == null)
        {
            LOG.warn("RTA event logs upload failed. No DockController found for %s", adto.did);
            return Response.status(Status.NOT_FOUND).build();
        }
        // The uploading agent must be the one recorded on the dock controller. Otherwise nothing
        // is logged.
        if (!StringUtil.areEqual(adto.agentId, dockControllerController.getAgentId()))
        {
            LOG.warn("Agent mismatch for RTA event logs upload %s", adto.did);
            return Response.status(Status.BAD_REQUEST).build();
        }
        return executeRtaLogProcessing(adto, dockControllerController);
    }

    private Response executeRtaLogProcessing(BasEventsAdto adto, DockControllerController dockControllerController)
    {
        AuditLocation location = dockControllerController.getLastKnownLocation();
        // An AtomicInteger is used because the lambda cannot assign to a local int. The counter
        // only adds up the per-event results.
        final AtomicInteger loggedEventCount = new AtomicInteger(0);
        adto.events.forEach(event -> {
            if (BasEventType.valid(event))
            {
                // forId(...).get() is only reached after BasEventType.valid(event) has accepted
                // the event.
                loggedEventCount.addAndGet(auditLogsForReceivedEvent(location, event, BasEventType.forId(event.type).get()));
            }
            else
            {
                LOG.error("Unexpected or malformed RTA event type : %s", MetadataGsonBuilder.createSimpleGson().toJson(event));
            }
        });
        // For example, 5 received with 1 invalid and 1 unknown user logs "Received 5 ... 3 were
        // successfully recorded". The response is 200 whatever the count.
        LOG.info("Received %s RTA log events; %s were successfully recorded in Audit Log", adto.events.size(), loggedEventCount.get());
        return Response.ok().build();
    }

    private int auditLogsForReceivedEvent(AuditLocation location, BasEventAdto data, BasEventType eventType)
    {
        // A null did leaves the device null, so the audit entry carries no device. Otherwise the
        // controller is found or added.
        DeviceController device = data.did != null ? getLogic().deviceLogic().findOrAddDeviceController(data.did) : null;
        if (data.username == null)
        {
            // Events without a username are logged with no user and always count as 1.
            doLog(location, data, eventType, device, null);
            return 1;
        }
        return doLogForUserInData(location, data, eventType, device);
    }

    private int doLogForUserInData(AuditLocation location, BasEventAdto data, BasEventType eventType, DeviceController device)
    {
        PssUserOrGroup user = getPssUserOrGroup(data);
        if (user != null)
        {
            AuditUser auditUser = getLogic().getAuditEntryUser(user, null);
            doLog(location, data, eventType, device, auditUser);
            return 1;
        }
        else
        {
            LOG.error("RTA event user not found : %s", MetadataGsonBuilder.createSimpleGson().toJson(data));
            // A username with no matching user or group writes no entry, and the event counts as
            // 0.
            return 0;
        }
    }

    private PssUserOrGroup getPssUserOrGroup(BasEventAdto data)
    {
        // The read-only context is closed by try-with-resources once the lookup returns.
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext())
        {
            return ctxt.db.pssUsersAndGroups.findByName(data.username, true);
        }
    }

    private void doLog(AuditLocation location, BasEventAdto details, BasEventType type, DeviceController controller,
            AuditUser user)
    {
        final String message = "[RTA] " + type.formMessage(details);
        // details.timestamp is read as milliseconds since the epoch.
        final Date timestamp = Date.from(Instant.ofEpochMilli(details.timestamp));
        final Device device = controller != null ? controller.getDevice() : null;
        getLogic().log(AuditLog.basEventLog(timestamp, type.auditEventType, device, user, null, message, location));
    }
}
