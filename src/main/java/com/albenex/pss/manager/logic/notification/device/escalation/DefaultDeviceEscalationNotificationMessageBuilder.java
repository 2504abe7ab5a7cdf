/*
 * Builds escalation notification messages from the self-service DEVICE_ESCALATION template, filled
 * with the device, its stream URL and its external id and looked up with the recipient's email.
 * Any failure in the template call, including unchecked exceptions and errors, surfaces as a
 * NotificationException with an init-failure cause. updateMessage then sets the event type and,
 * when the recipient address has a value, the destination.
 */
package com.albenex.pss.manager.logic.notification.device.escalation;

import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.logic.notification.AbstractNotificationMessageBuilder;
import com.albenex.pss.manager.logic.notification.DeviceStreamInfo;
import com.albenex.pss.manager.logic.notification.NotificationException;
import com.albenex.pss.manager.logic.notification.NotificationMessage;
import com.albenex.pss.manager.logic.selfservice.SelfServiceLogic;
import com.albenex.pss.manager.logic.streaming.StreamingLogic;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.InitSettings;

public class DefaultDeviceEscalationNotificationMessageBuilder
                extends AbstractNotificationMessageBuilder<BaseDeviceEscalationNotificationEvent> {

    private final StreamingLogic streamingLogic;
    private final SelfServiceLogic selfServiceLogic;

    public DefaultDeviceEscalationNotificationMessageBuilder(InitSettings initSettings, StreamingLogic streamingLogic,
                    SelfServiceLogic selfServiceLogic) {
        super(initSettings);
        this.streamingLogic = streamingLogic;
        this.selfServiceLogic = selfServiceLogic;
    }

    @Override
    public NotificationMessage build() throws NotificationException {
        DeviceController deviceController = event.getDeviceController();
        String streamUrl = streamingLogic.getStreamUrl(deviceController);
        Device device = deviceController.getDevice();
        // The stream URL is passed on exactly as returned, including null.
        DeviceStreamInfo deviceStreamInfo = new DeviceStreamInfo(device, streamUrl, deviceController.getExternalId());

        try {
            NotificationMessage message = selfServiceLogic.getNotificationMessage(SelfServiceLogic.TemplateType.DEVICE_ESCALATION,
                            recipient.user().getEmail(), deviceStreamInfo);
            updateMessage(message);
            return message;
        } catch (Throwable e) {
            throw new NotificationException("Failed to build notification message using self-service logic: " + e.getMessage(),
                            NotificationException.NotificationFailureCause.INIT_FAILURE, e);
        }
    }

    protected void updateMessage(NotificationMessage message) {
        message.setEvent(event.getType());
        // A null address, such as the push address from the recipient provider, leaves in place
        // whatever destination the template produced.
        if (recipientAddress.address() != null) {
            message.setTo(recipientAddress.address().toString());
        }
    }

}
