package com.albenex.pss.manager.webserver.vds;

import com.albenex.pss.authslave.AuthSlaveResponseDto;
import com.albenex.pss.manager.logic.vds.VdsClientEvent;
import com.albenex.pss.manager.logic.vds.VdsClientEventResponse;
import com.albenex.pss.manager.logic.vds.VdsClientSession;
import com.albenex.pss.manager.logic.vds.VdsWebSessionSetupResult;
import com.albenex.pss.manager.logic.vds.VdsWindowsAuthResult;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.vds.VdsResponse;
import com.albenex.pss.rug.RugHandleContext;
import com.albenex.pss.rug.util.Patterns;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.json.Transport;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The event exchange with a logged-in site: /vds/events/ hands the site the requests queued on
 * its session (waiting a while for one to come), /vds/events/response/ takes the site's answer
 * to one of them.
 * <p>
 * An event travels as its id, type and payload (packed with the transport), an answer as the
 * event id, an ok flag, a message and the extra results some requests have (session cookies, a
 * Windows identity).
 */
public class VdsEventResponseHandler extends VdsRequestHandler {
    private static final Log LOG = Log.makeLog();

    public static final Pattern[] PATTERNS = Patterns.patterns(
            "^events/$",
            "^events/response/$"
    );

    /** How long a poll waits for an event. */
    private static final long POLL_WAIT_MS = 20_000;

    public VdsEventResponseHandler(Logic logic) {
        super(logic);
    }

    @Override
    protected SessionRequirement getSessionRequirement() {
        return SessionRequirement.AUTHORIZED;
    }

    @Override
    protected VdsResponse handleFormPost(RugHandleContext context, VdsClientSession session) throws Throwable {
        if (context.path().startsWith("events/response")) {
            EventAnswer answer = unpackPayload(context, EventAnswer.class);
            if (answer == null) {
                return VdsResponse.badRequest("Missing answer");
            }
            return session.eventResponse(answer.eventId, answer.toResponse()) ? VdsResponse.success()
                    : VdsResponse.fail("Unknown event " + answer.eventId);
        }
        List<EventMessage> out = new ArrayList<>();
        for (VdsClientEvent e : session.takeEvents(POLL_WAIT_MS)) {
            EventMessage m = new EventMessage();
            m.eventId = e.getId();
            m.type = e.getType();
            try {
                m.payload = e.getPayload() == null ? null : TRANSPORT_FOR_PAYLOADS.pack(e.getPayload(), transportVersion(context));
            } catch (Transport.TransportException packFailed) {
                // an event that cannot be sent is answered here, so its sender does not wait for it
                LOG.error(packFailed, "Cannot send %s to site %s", e, session.getSite().getName());
                session.eventResponse(e.getId(), VdsClientEventResponse.failed("Cannot send the request: " + packFailed.getMessage()));
                continue;
            }
            out.add(m);
        }
        EventList list = new EventList();
        list.events = out;
        return VdsResponse.success(list);
    }

    private static final Transport TRANSPORT_FOR_PAYLOADS = new Transport();

    /** The events handed to a site. */
    public static class EventList {
        public List<EventMessage> events;
    }

    /** One event: its payload is packed on its own so the site can unpack it by type. */
    public static class EventMessage {
        public long eventId;
        public VdsClientEvent.Type type;
        public String payload;
    }

    /** A site's answer to an event. */
    public static class EventAnswer {
        public long eventId;
        public boolean ok;
        public boolean offline;
        public String message;
        /** Web session setup: the site's session cookies. */
        public List<String> cookies;
        /** Windows authentication: the identity and challenge headers. */
        public AuthSlaveResponseDto windowsIdentity;

        VdsClientEventResponse toResponse() {
            VdsClientEventResponse.ResponseStatus status = ok ? VdsClientEventResponse.ResponseStatus.OK
                    : offline ? VdsClientEventResponse.ResponseStatus.CLIENT_OFFLINE : VdsClientEventResponse.ResponseStatus.FAILED;
            if (cookies != null) {
                return new VdsWebSessionSetupResult(status, message, cookies);
            }
            if (windowsIdentity != null) {
                return new VdsWindowsAuthResult(status, message, windowsIdentity);
            }
            return new VdsClientEventResponse(status, message);
        }
    }
}
