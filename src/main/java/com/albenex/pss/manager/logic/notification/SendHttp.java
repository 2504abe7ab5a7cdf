/*
 * Carries the data for one HTTP notification about an event: a sent flag, optional device
 * controller and user, subject, message text, stream and location URLs, and a location string. The
 * nested Builder fills anything unset with defaults; its build() is private, so the builder's only
 * way out is buildAndSendWith, which passes the record to a caller-supplied consumer.
 */
package com.albenex.pss.manager.logic.notification;

import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.webserver.api.dto.GeoFixEntryAdto;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

public record SendHttp(
    NotificationEventType event,
    AtomicBoolean sentHttp,
    Optional<DeviceController> deviceController,
    Optional<PssUserOrGroup> user,
    String subject,
    String message,
    String streamUrl,
    String locationUrl,
    String currentGeoLocation
) {
    /**
     * Package-private entry point; the event type is fixed here and cannot be changed on the
     * builder.
     */
    static Builder builder(NotificationEventType forEvent) {
        return new Builder(forEvent);
    }

    static class Builder {

        private final NotificationEventType event;
        /**
         * Each builder starts with its own false flag; withSentHttp swaps in a caller's flag,
         * which the record then holds by reference, so the caller can read it after the send.
         */
        private AtomicBoolean sentHttp = new AtomicBoolean(false);
        private DeviceController deviceController = null;
        private PssUserOrGroup user = null;
        private String subject = "";
        private String message = "";
        private String streamUrl = "";
        private String locationUrl = "";
        private GeoFixEntryAdto currentGeoLocation = null;

        private Builder(NotificationEventType event) {
            this.event = event;
        }

        public Builder withSentHttp(AtomicBoolean sentHttp) {
            this.sentHttp = sentHttp;
            return this;
        }

        public Builder withDeviceController(DeviceController deviceController) {
            this.deviceController = deviceController;
            return this;
        }

        public Builder withUser(PssUserOrGroup user) {
            this.user = user;
            return this;
        }

        /**
         * Takes subject and content together from a built message; a later withSubject call
         * overrides that subject, and a null message throws NullPointerException.
         */
        public Builder withMessage(NotificationMessage message) {
            this.subject = message.getSubject();
            this.message = message.getContent();
            return this;
        }

        public Builder withSubject(String subject) {
            this.subject = subject;
            return this;
        }

        public Builder withStreamUrl(String streamUrl) {
            this.streamUrl = streamUrl;
            return this;
        }

        public Builder withLocationUrl(String locationUrl) {
            this.locationUrl = locationUrl;
            return this;
        }

        public Builder withCurrentGeoLocation(GeoFixEntryAdto currentGeoLocation) {
            this.currentGeoLocation = currentGeoLocation;
            return this;
        }

        /**
         * Nullable device controller and user become Optional here; the geo location is flattened
         * to "lat, lng", e.g. 51.5 and -0.12 give "51.5, -0.12", or "-" when none was set.
         */
        private SendHttp build() {
            return new SendHttp(
                    event,
                    sentHttp,
                    Optional.ofNullable(deviceController),
                    Optional.ofNullable(user),
                    subject,
                    message,
                    streamUrl,
                    locationUrl,
                    (currentGeoLocation != null) ? (currentGeoLocation.lat + ", " + currentGeoLocation.lng) : "-");
        }

        /**
         * The consumer runs synchronously on the calling thread and receives the single record
         * this call builds; each call builds a new record from the builder's current fields.
         */
        public void buildAndSendWith(Consumer<SendHttp> sendHttp) {
            sendHttp.accept(build());
        }
    }
}
