/*
 * Builds escalation stop push messages entirely through the common builder, adding only the
 * stopped-escalation subject wording and no location or stream values.
 */
package com.albenex.pss.manager.logic.notification.device.escalation;

import com.albenex.pss.manager.model.InitSettings;

public class DeviceEscalationStopPushNotificationMessageBuilder
                extends BaseDeviceEscalationPushNotificationMessageBuilder<DeviceEscalationStopNotificationEvent> {

    public DeviceEscalationStopPushNotificationMessageBuilder(InitSettings initSettings) {
        super(initSettings);
    }

    @Override
    protected String getSubjectMessage() {
        return "has stopped escalation";
    }

}
