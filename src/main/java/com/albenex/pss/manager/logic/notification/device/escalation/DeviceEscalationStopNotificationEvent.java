/*
 * Device escalation event tagged ESCALATION_STOP. The recipient provider gives it only a push
 * address, and its validator only checks for an assigned operator.
 */
package com.albenex.pss.manager.logic.notification.device.escalation;

import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.logic.notification.NotificationEventType;

public class DeviceEscalationStopNotificationEvent extends BaseDeviceEscalationNotificationEvent {

    public DeviceEscalationStopNotificationEvent(DeviceController deviceController) {
        super(NotificationEventType.ESCALATION_STOP, deviceController);
    }
}
