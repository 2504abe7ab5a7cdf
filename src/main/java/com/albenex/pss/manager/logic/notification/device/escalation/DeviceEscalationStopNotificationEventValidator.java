/*
 * Applies only the inherited assigned-operator check to escalation stop events.
 */
package com.albenex.pss.manager.logic.notification.device.escalation;

import org.springframework.stereotype.Component;

@Component
public class DeviceEscalationStopNotificationEventValidator extends BaseDeviceEscalationNotificationEventValidator {
}
