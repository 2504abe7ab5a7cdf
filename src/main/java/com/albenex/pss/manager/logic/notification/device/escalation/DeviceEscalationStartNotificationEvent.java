/*
 * Device escalation event tagged ESCALATION_START. The recipient provider gives it email and SMS
 * addresses as well as push, and its validator also requires a stream URL.
 */
package com.albenex.pss.manager.logic.notification.device.escalation;

import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.logic.notification.NotificationEventType;

public class DeviceEscalationStartNotificationEvent extends BaseDeviceEscalationNotificationEvent {

    public DeviceEscalationStartNotificationEvent(DeviceController deviceController) {
        super(NotificationEventType.ESCALATION_START, deviceController);
    }

}
