/*
 * Base notification event for device escalation. It carries the device controller from which the
 * recipient provider, validators and message builders read the operator, stream and location
 * details; subclasses only fix the event type.
 */
package com.albenex.pss.manager.logic.notification.device.escalation;

import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.logic.notification.AbstractNotificationEvent;
import com.albenex.pss.manager.logic.notification.NotificationEventType;

public abstract class BaseDeviceEscalationNotificationEvent extends AbstractNotificationEvent {

    private final DeviceController deviceController;

    protected BaseDeviceEscalationNotificationEvent(NotificationEventType type, DeviceController deviceController) {
        super(type);
        this.deviceController = deviceController;
    }

    public DeviceController getDeviceController() {
        return deviceController;
    }
}
