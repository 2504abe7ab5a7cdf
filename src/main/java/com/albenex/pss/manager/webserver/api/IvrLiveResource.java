/*
 * Serves /ivr-live: a per-channel sub-resource, recording start and stop, button triggers, setting
 * and listing local sensor values, and three feed subscriptions for output states, automatic view
 * changes and status text. The three subscription classes share one pattern: the constructor
 * snapshots the current state with send set to true, a listener callback replaces the state, sets
 * send and calls triggerEvent, and createEvent returns one event and clears send, or null when
 * nothing changed. Several changes between two createEvent calls therefore collapse into one event
 * carrying the latest values.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.ivr.gpio.FakeGaugeInput;
import com.albenex.pss.ivr.gpio.FakeGpioInput;
import com.albenex.pss.ivr.gpio.GpioValue;
import com.albenex.pss.ivr.gpio.LocalGpioOutput;
import com.albenex.pss.ivr.gpio.LocalSensor;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.logic.ivr.IvrButtonsConfigDto;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.webserver.api.dto.CreateSubscriptionRequestAdto;
import com.albenex.pss.manager.webserver.api.dto.CreateSubscriptionResponseAdto;
import com.albenex.pss.manager.webserver.api.dto.FeedEventAdto;
import com.albenex.pss.manager.webserver.api.dto.IvrViewSpecAdto;
import com.albenex.pss.manager.webserver.api.dto.LocalOutputStateAdto;
import com.albenex.pss.manager.webserver.api.dto.LocalSensorStateAdto;
import com.albenex.pss.manager.webserver.api.dto.StateAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.manager.webserver.api.feed.FeedController;
import com.albenex.pss.manager.webserver.api.feed.FeedLogicSubscription;

import java.util.ArrayList;
import java.util.List;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

@Path("/ivr-live")
@PssPermissionRequired(PssPermission.IVR_INCAR)
public class IvrLiveResource extends PssRootResource {

    /**
     * The id template accepts digits only, so other ids do not match this locator.
     */
    @Path("/channels/{id:\\d+}")
    public IvrLiveChannelResource getChannel(@PathParam("id") final int id) {
        return new IvrLiveChannelResource(getResourceContext(), id);
    }

    @POST
    @Path("/startrecording")
    public void startRecording() {
        getLogic().ivrLogic().userStartRecording(getAuditSession());
    }

    @POST
    @Path("/stoprecording")
    public void stopRecording() {
        getLogic().ivrLogic().userStopRecording();
    }

    @POST
    @Path("/triggerbutton")
    public void triggerButton(StateAdto.IvrButtonsAdto.IvrButtonAdto button) {
        // A missing body or identifier goes to throwBadRequest before the button lookup.
        if (button == null || button.identifier == null) {
            throwBadRequest("Invalid");
        }

        // The identifier is matched against the configured buttons; an unmatched one goes to
        // throwBadRequest with "Unknown".
        IvrButtonsConfigDto.IvrButtonDto btn = getLogic().ivrLogic().getButtonConfig(button.identifier);
        if (btn == null) {
            throwBadRequest("Unknown");
        }
        // The logic receives the configured button, not the client's DTO, together with the audit
        // session.
        getLogic().ivrLogic().userTriggerButton(getAuditSession(), btn);
    }

    @Path("/gpio/state")
    @POST
    public void setGpioState(final LocalSensorStateAdto state) {
        // Requests without a body or sensor name are ignored rather than rejected.
        if (state == null || state.name == null) {
            return;
        }
        LocalSensor input = getLogic().ivrLogic().getSensor(state.name);
        // Only fake inputs can be written: a fake GPIO input takes gpioValue and a fake gauge
        // takes numericValue. Other sensors and unknown names, whose null lookup fails instanceof,
        // are ignored silently.
        if (input instanceof FakeGpioInput) {
            ((FakeGpioInput) input).setGpioValue(state.gpioValue);
        } else if (input instanceof FakeGaugeInput) {
            ((FakeGaugeInput) input).setNumericValue(state.numericValue);
        }
    }

    @Path("/gpio/states")
    @GET
    public List<LocalSensorStateAdto> getGpioStates() {
        final ArrayList<LocalSensorStateAdto> inputs = new ArrayList<>();
        for (LocalSensor input : getLogic().ivrLogic().getSensors()) {
            final LocalSensorStateAdto adto = new LocalSensorStateAdto();
            adto.name = input.getName();
            adto.displayName = input.getDisplayName();
            adto.type = input.getType();
            // Only the value field matching the sensor type is filled; e.g. a GAUGE sensor gets
            // numericValue and leaves gpioValue unset, and other types carry neither.
            switch (input.getType()) {
                case GPIO:
                    adto.gpioValue = input.getGpioValue();
                    break;
                case GAUGE:
                    adto.numericValue = input.getNumericValue();
                    break;
                default:
                    break;
            }
            inputs.add(adto);
        }
        return inputs;

    }

    @POST
    @Path("outputs/subscribe")
    public CreateSubscriptionResponseAdto outputChangeSubscribe(final CreateSubscriptionRequestAdto data) {
        // A missing body is a 400 with "No data"; the same check opens the other two subscribe
        // endpoints.
        if (data == null) {
            throw new WebApplicationException(
                    Response.status(Response.Status.BAD_REQUEST).entity("No data").build());
        }
        final FeedController controller = getFeedController(data.feedId);
        // The subscription is built through FeedLogicSubscription.create, which supplies the
        // CreateToken its constructor needs, then registered on the feed controller; the client
        // gets back its id.
        final OutputSubscription subscription = FeedLogicSubscription.create(token -> new OutputSubscription(token, controller, getLogic()));
        controller.addSubscription(subscription);
        return new CreateSubscriptionResponseAdto(subscription.getId());
    }

    /**
     * Delivers the local GPIO output states together with a flag telling that a shutdown was
     * issued.
     */
    private static class OutputSubscription extends FeedLogicSubscription implements PssServerListener.IvrOutputListener {

        /**
         * Name and state per output; replaced as a whole by prepareOutputs, never edited in place.
         */
        private List<LocalOutputStateAdto> outputs;
        private boolean shutdownIssued;
        /**
         * Starts true so the first createEvent delivers the initial snapshot.
         */
        private boolean send = true;

        protected OutputSubscription(CreateToken token, FeedController feed, Logic logic) {
            super(token, feed);
            prepareOutputs(logic.ivrLogic().getOutputs());
        }

        private void prepareOutputs(List<LocalGpioOutput> localOutputs) {
            final List<LocalOutputStateAdto> newOutputs = new ArrayList<>();
            for (LocalGpioOutput output : localOutputs) {
                final LocalOutputStateAdto adto = new LocalOutputStateAdto();
                adto.name = output.getName();
                // The output's boolean value is converted with GpioValue.fromBool.
                adto.state = GpioValue.fromBool(output.getValue());
                newOutputs.add(adto);
            }
            this.outputs = newOutputs;
        }

        @Override
        public FeedEventAdto createEvent() {
            if (send) {
                send = false;
                // The shutdown flag is reported once and then cleared; e.g. a shutdown followed by
                // an output change before the next createEvent yields one event with the new
                // outputs and shutdown true, and later events report false until another shutdown.
                final boolean shutdown = shutdownIssued;
                shutdownIssued = false;
                return new FeedEventAdto.IvrOutputs(outputs, shutdown);
            } else {
                return null;
            }
        }

        @Override
        public void ivrOutputsChanged(List<LocalGpioOutput> changedOutputs) {
            // The whole snapshot is replaced with the list passed in.
            this.prepareOutputs(changedOutputs);
            this.send = true;
            triggerEvent();
        }

        @Override
        public void ivrShutdownIssued() {
            this.shutdownIssued = true;
            this.send = true;
            triggerEvent();
        }
    }

    @POST
    @Path("auto-view-change/subscribe")
    public CreateSubscriptionResponseAdto autoViewChangeSubscribe(final CreateSubscriptionRequestAdto data) {
        if (data == null) {
            throw new WebApplicationException(
                    Response.status(Response.Status.BAD_REQUEST).entity("No data").build());
        }
        final FeedController controller = getFeedController(data.feedId);
        final AutoViewChangeSubscription subscription = FeedLogicSubscription.create(token -> new AutoViewChangeSubscription(token, controller, getLogic()));
        controller.addSubscription(subscription);
        return new CreateSubscriptionResponseAdto(subscription.getId());
    }

    private static class AutoViewChangeSubscription extends FeedLogicSubscription
            implements PssServerListener.IvrAutoViewChangeListener {

        private boolean send = true;
        private IvrViewSpecAdto view;

        protected AutoViewChangeSubscription(final CreateToken token, final FeedController feed, final Logic logic) {
            super(token, feed);
            // Starts from the logic's current default view, which the first event delivers.
            view = logic.ivrLogic().getCurrentDefaultView();
        }

        @Override
        public FeedEventAdto createEvent() {
            if (send) {
                send = false;
                return new FeedEventAdto.IvrAutoViewChange(view);
            } else {
                return null;
            }
        }

        @Override
        public void ivrAutoViewChange(final IvrViewSpecAdto view) {
            // Only the latest view is kept; an earlier one not yet sent is dropped.
            this.view = view;
            send = true;
            triggerEvent();
        }
    }

    @POST
    @Path("status/subscribe")
    public CreateSubscriptionResponseAdto statusSubscribe(final CreateSubscriptionRequestAdto data) {
        if (data == null) {
            throw new WebApplicationException(
                    Response.status(Response.Status.BAD_REQUEST).entity("No data").build());
        }
        final FeedController controller = getFeedController(data.feedId);
        final StatusTextSubscription subscription = FeedLogicSubscription.create(token -> new StatusTextSubscription(token, controller, getLogic()));
        controller.addSubscription(subscription);
        return new CreateSubscriptionResponseAdto(subscription.getId());
    }

    private static class StatusTextSubscription extends FeedLogicSubscription implements PssServerListener.IvrStatusTextListener {

        private boolean send = true;
        private String text;

        protected StatusTextSubscription(final CreateToken token, final FeedController feed, final Logic logic) {
            super(token, feed);
            // Starts with the current status text, which the first event delivers.
            text = logic.ivrLogic().getStatusText();
        }

        @Override
        public FeedEventAdto createEvent() {
            if (send) {
                send = false;
                return new FeedEventAdto.IvrStatus(text);
            } else {
                return null;
            }
        }

        @Override
        public void ivrStatusTextChanged(final String text) {
            // Only the latest text is kept, so rapid changes produce one event with the last text.
            this.text = text;
            send = true;
            triggerEvent();
        }
    }

}
