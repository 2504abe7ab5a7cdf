package com.albenex.pss.manager.logic.pushnotify;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.logic.device.ExternalAgentDeviceController;
import com.albenex.pss.manager.logic.device.ExternalAgentSession;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentNotificationAdto;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ObjectUtil;

import java.util.List;

/**
 * This bean handles device push notification requests by pushing notifications
 * directly to external agent devices. If the device is
 * offline it is not notified directly.
 */
public class DevicePushNotificationHandler {

    private static final Log LOG = Log.makeLog();

    private final Logic logic;
    private final AuditSession auditSession;


    /**
     * All relevant details for a device push request.
     */
    public record DevicePushNotificationDetails(
            DeviceController device,
            PssUserOrGroup operator,
            boolean validated) {

        /**
         * Creates a details object with a failed validation result.
         * @return Details object.
         */
        public static DevicePushNotificationDetails failed() {
            return new DevicePushNotificationDetails(null, null, false);
        }
    }


    /**
     * Creates a handler.
     *
     * @param logic Application logic.
     * @param auditSession Session to use for audit events.
     */
    public DevicePushNotificationHandler(Logic logic, AuditSession auditSession)  {
        this.logic = logic;
        this.auditSession = auditSession;
    }


    /**
     * Handles a device push request.
     *
     * @param deviceSerial Device serial id.
     * @param operator Assigned operator id.
     * @param message Notification message to push.
     */
    public void pushNotification(String deviceSerial, String operator, String message) {

        // The request is audited before any validation, so every call leaves a trail even when the
        // device or operator is unknown or the push is later skipped.
        auditPushNotificationRequest(deviceSerial, operator, message);

        // Given the parameters, is it valid to push a notification to the device?
        DevicePushNotificationDetails details = validateRequest(deviceSerial, operator);
        // Validation has already written its own audit entry on failure, so returning here avoids
        // a second skip entry for the same request.
        if (!details.validated()) {
            return;
        }

        // Build an external agent notification if the device is undocked and has a session
        var result = ExternalAgentSession.PushNotificationResult.OFFLINE;
        // OFFLINE is the default result, so a device with no external agent controller, a docked
        // device, a missing agent session or a message that fails to build is audited as offline.
        ExternalAgentDeviceController externalAgentController = details.device().getExternalAgentController();
        // Only undocked devices are pushed to directly; a docked device falls through with the
        // OFFLINE result.
        if (externalAgentController != null && !externalAgentController.isDocked()) {

            ExternalAgentSession externalAgentSession = externalAgentController.getAgentSession();
            if (externalAgentSession != null) {
                try {
                    ExternalAgentNotificationAdto notification = ExternalAgentNotificationAdto.build(message,
                    ExternalAgentNotificationAdto.NotificationPriority.HIGH, 1);

                    // Send to the external agent and deal with the expected return values.
                    result = externalAgentSession.addPushNotification(notification);
                } catch (IllegalArgumentException e) {
                    // A message rejected by the notification builder is logged and reported as
                    // offline rather than propagated to the caller.
                    LOG.error(e, "Failed to build notification for device %s push notification request", deviceSerial);
                }
            }
        }

        // Audit
        switch (result) {
            case OFFLINE -> auditPushNotificationOffline(deviceSerial);
            case PUSHED -> auditPushNotificationPushed(deviceSerial);
            // A suppressed push is audited as ineligible, with the same value 1 that was passed to
            // the notification builder as the reason argument.
            case SUPPRESSED ->
                auditPushNotificationIneligible(deviceSerial, operator,
                    UiBundle.Key.DeviceNotificationPushIneligibleReasonSuppressed.addArgs(1));
            // Any other result writes no outcome entry, leaving only the request entry in the
            // audit log.
            default -> {
            }
        }
    }


    /**
     * Determines if the device is in a state in which it is valid to notify it directly.
     *
     * @param deviceSerial Device serial id.
     * @param operator Assigned operator.
     * @return Details of the device and operator, marked validated if the device was found,
     *         is connected and is currently assigned as specified.
     */
    DevicePushNotificationDetails validateRequest(String deviceSerial, String operator) {

        // Find the device
        List<DeviceController> devices = logic.deviceLogic()
                .findControllersForSerial(deviceSerial);
        // Checks run in a fixed order (device, operator, assignment, connection), so only the
        // first failing check is audited.
        if (devices.isEmpty()) {
            LOG.warn("Device push request for device %s which could not be found", deviceSerial);
            auditPushNotificationIneligible(deviceSerial, operator,
                    UiBundle.Key.DeviceNotificationPushIneligibleReasonDeviceNotFound.noArgs());
            return DevicePushNotificationDetails.failed();
        }
        // A serial can match several controllers; only the first is checked and pushed to.
        DeviceController device = devices.getFirst();

        // Find the operator
        PssUserOrGroup user= logic.userAndGroupLogic().findPssUser(operator);
        if (user == null) {
            LOG.warn("Device push request for operator %s which could not be found", operator);
            auditPushNotificationIneligible(deviceSerial, operator,
                    UiBundle.Key.DeviceNotificationPushIneligibleReasonOperatorNotFound.noArgs());
            return DevicePushNotificationDetails.failed();
        }

        // Check the operator is currently assigned to the device
        if (!ObjectUtil.areEqual(device.getAssignedOperator(), user)) {
            LOG.warn("Device push request for device %s and operator %s which is not "
                    + "currently assigned to the device",
                    deviceSerial, operator);
                auditPushNotificationIneligible(deviceSerial, operator,
                        UiBundle.Key.DeviceNotificationPushIneligibleReasonNotAssigned.noArgs());
            return DevicePushNotificationDetails.failed();
        }

        // Is the device connected?
        if (!device.isConnected()) {
            LOG.warn("Device %s for push request is not connected", deviceSerial);
            // A disconnected device is audited as offline, not ineligible, matching the audit used
            // when no agent session is available.
            auditPushNotificationOffline(deviceSerial);
            return DevicePushNotificationDetails.failed();
        }

        // Only this path yields a validated result with non-null device and operator; failed()
        // leaves both null.
        return new DevicePushNotificationDetails(device, user, true);
    }




    /**
     * Records in the audit log a device push notification request.
     *
     * @param deviceId Device identifier.
     * @param operator The operator ID.
     * @param message Notification message requested.
     */
    void auditPushNotificationRequest(String deviceId, String operator, String message) {
        logic.auditLogic().logAudit(AuditEntryBuilder.create(auditSession),
                AuditTemplateType.DEVICE_PUSH_NOTIFICATION_REQUESTED,
                auditSession.getUsername(), deviceId, operator, message);
    }


    /**
     * Records in the audit log a device push notification skipped because
     * the request is ineligible.
     *
     * @param deviceId Device identifier.
     * @param operator  The operator ID.
     * @param reason The reason the notification was skipped.
     */
    void auditPushNotificationIneligible(String deviceId, String operator, UiBundle.MessageFormatArgs reason) {
        // Unlike the request entry, skip and push entries do not record the session username.
        logic.auditLogic().logAudit(AuditEntryBuilder.create(auditSession),
                AuditTemplateType.DEVICE_PUSH_NOTIFICATION_SKIPPED_INELIGIBLE,
                deviceId, operator, reason);
    }


    /**
     * Records in the audit log a skipped device push notification because
     * it is offline.
     *
     * @param deviceId Device identifier.
     */
    void auditPushNotificationOffline(String deviceId) {
        logic.auditLogic().logAudit(AuditEntryBuilder.create(auditSession),
                AuditTemplateType.DEVICE_PUSH_NOTIFICATION_SKIPPED_OFFLINE,
                deviceId);
    }


    /**
     * Records in the audit log a device push notification that was pushed
     * to the device.
     *
     * @param deviceId Device identifier.
     */
    void auditPushNotificationPushed(String deviceId) {
        logic.auditLogic().logAudit(AuditEntryBuilder.create(auditSession),
                AuditTemplateType.DEVICE_PUSH_NOTIFICATION_PUSHED,
                deviceId);
    }

}
