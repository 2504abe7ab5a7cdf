/*
 * Validates escalation start events. The base check for an assigned operator runs first, and then
 * the device's stream URL must resolve. Either failure throws a NotificationException with an
 * init-failure cause.
 */
package com.albenex.pss.manager.logic.notification.device.escalation;

import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.logic.notification.NotificationException;
import com.albenex.pss.manager.logic.streaming.StreamingLogic;

import org.springframework.stereotype.Component;

@Component
public class DeviceEscalationStartNotificationEventValidator extends BaseDeviceEscalationNotificationEventValidator {

    private final StreamingLogic streamingLogic;

    public DeviceEscalationStartNotificationEventValidator(StreamingLogic streamingLogic) {
        this.streamingLogic = streamingLogic;
    }

    @Override
    public void validate(BaseDeviceEscalationNotificationEvent event) throws NotificationException {
        super.validate(event);

        DeviceController deviceController = event.getDeviceController();
        String streamUrl = streamingLogic.getStreamUrl(deviceController);
        // Only a null URL is rejected; an empty string passes.
        if (streamUrl == null) {
            throw new NotificationException("Undefined Stream URL.", NotificationException.NotificationFailureCause.INIT_FAILURE);
        }
    }
}
