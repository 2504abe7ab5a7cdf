/*
 * Builds the common push notification message for device escalation events from the inherited
 * event's device controller. Subclasses supply only the subject wording, through
 * getSubjectMessage. They may call build and then add further template values to the message it
 * returns.
 */
package com.albenex.pss.manager.logic.notification.device.escalation;

import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.logic.notification.AbstractNotificationMessageBuilder;
import com.albenex.pss.manager.logic.notification.NotificationException;
import com.albenex.pss.manager.logic.notification.NotificationMessage;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.webserver.api.dto.GeoFixEntryAdto;
import com.albenex.pss.util.DateUtil;

import org.springframework.stereotype.Component;

@Component
public abstract class BaseDeviceEscalationPushNotificationMessageBuilder<T extends BaseDeviceEscalationNotificationEvent>
                extends AbstractNotificationMessageBuilder<T> {

    protected BaseDeviceEscalationPushNotificationMessageBuilder(InitSettings initSettings) {
        super(initSettings);
    }

    @Override
    public NotificationMessage build() throws NotificationException {
        DeviceController deviceController = event.getDeviceController();
        GeoFixEntryAdto currentGeoLocation = deviceController.getCurrentGeoFix();
        PssUserOrGroup assignedOperator = deviceController.getAssignedOperator();
        // The device is named by the operator's username when an operator is assigned, otherwise
        // by the controller's display id. For example, system name SYS, operator op1 and subject
        // message "has started escalation" give the subject "SYS : op1 has started escalation".
        String deviceDescription = assignedOperator != null ? assignedOperator.getUsername() : deviceController.getDisplayId();
        String systemName = createSystemName();

        NotificationMessage message = new NotificationMessage();
        message.setSubject(String.format("%s : %s %s", systemName, deviceDescription, getSubjectMessage()));
        message.setEvent(event.getType());
        message.setTemplateValue("event", event.getType().getName());
        message.setTemplateValue("now", DateUtil.getNow());
        // The subject is set before this line so that the template can repeat it.
        message.setTemplateValue("subject", message.getSubject());
        message.setTemplateValue("device", deviceController.getDid());
        message.setTemplateValue("operator", deviceDescription);
        message.setTemplateValue("location", currentGeoLocation);
        if (deviceController.getExternalId() != null) {
            message.setTemplateValue("external_id", deviceController.getExternalId());
        }
        return message;
    }

    protected abstract String getSubjectMessage();
}
