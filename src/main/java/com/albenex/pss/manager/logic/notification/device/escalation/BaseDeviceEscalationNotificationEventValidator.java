/*
 * Rejects device escalation events whose device controller has no assigned operator, because
 * supervising recipients are looked up from that operator. The class is abstract, so only
 * subclasses such as the start and stop validators are created, and the start validator runs this
 * check before its own.
 */
package com.albenex.pss.manager.logic.notification.device.escalation;

import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.logic.notification.NotificationEventValidator;
import com.albenex.pss.manager.logic.notification.NotificationException;
import com.albenex.pss.manager.model.users.PssUserOrGroup;

import org.springframework.stereotype.Component;

@Component
public abstract class BaseDeviceEscalationNotificationEventValidator
                implements NotificationEventValidator<BaseDeviceEscalationNotificationEvent> {

    @Override
    public void validate(BaseDeviceEscalationNotificationEvent event) throws NotificationException {
        DeviceController deviceController = event.getDeviceController();
        PssUserOrGroup targetUser = deviceController.getAssignedOperator();
        if (targetUser == null) {
            throw new NotificationException(
                            "DeviceController has no operator assigned - therefore cannot find supervising users.",
                            NotificationException.NotificationFailureCause.INIT_FAILURE);
        }
    }
}
