package com.albenex.pss.manager.logic.notification;

import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.logic.notification.device.escalation.DeviceEscalationStartNotificationEvent;
import com.albenex.pss.manager.logic.notification.device.escalation.DeviceEscalationStopNotificationEvent;
import com.albenex.pss.manager.logic.streaming.StreamingState;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Listens for device streaming and escalation events and sends the corresponding notifications.
 */
class DeviceStreamingAndEscalationListener implements PssServerListener.DeviceStreamingListener, PssServerListener.DeviceEscalationListener {
    private static final Log LOG = Log.makeLog();

    private final NotificationLogic notificationLogic;
    private final long messageWaitTime;
    /**
     * Devices that escalated before streaming; a concurrent set because listener callbacks may
     * arrive on different threads.
     */
    private final Set<String> escalatedDevicesWaitingForStream = ConcurrentHashMap.newKeySet();

    public DeviceStreamingAndEscalationListener(NotificationLogic notificationLogic, long messageWaitTimeSecs) {
        this.notificationLogic = notificationLogic;
        this.messageWaitTime = messageWaitTimeSecs;
    }

    @Override
    public void streamStarted(DeviceController controller) {
        // Sync the controller's streaming flag with the streaming logic before the escalation
        // check below reads it.
        StreamingState state = notificationLogic.getLogic().streamingLogic().getStreamingState(controller);
        controller.setStreaming(state.streaming);

        // Send escalation notification once stream has started
        if (escalatedDevicesWaitingForStream.remove(controller.getDid())) {
            notifyEscalationStarted(controller);
        }

        // The stream start notification is rate limited independently of the escalation
        // notification.
        if (enoughTimeHasPassedToNotify(state)) {
            notificationLogic.sendDeviceStreamingNotification(controller);
        }
    }

    @Override
    public void streamStopped(DeviceController controller) {
        StreamingState state = notificationLogic.getLogic().streamingLogic().getStreamingState(controller);
        // The flag is cleared before the rate check, so a later escalation on this device waits
        // for a new stream.
        controller.setStreaming(false);

        // Only notify once the wait time since the last notification has passed
        if (!enoughTimeHasPassedToNotify(state)) {
            return;
        }

        notificationLogic.sendDeviceStreamingStoppedNotification(controller);
    }

    @Override
    public void escalationStarted(DeviceController controller) {
        LOG.info("%s escalated", controller.getDid());

        // Notify immediate if device is already streaming
        // otherwise wait for a stream to start
        escalatedDevicesWaitingForStream.add(controller.getDid());
        if (controller.isStreaming() && escalatedDevicesWaitingForStream.remove(controller.getDid())) {
            notifyEscalationStarted(controller);
        }
    }

    @Override
    public void escalationStopped(DeviceController controller) {
        LOG.info("%s cancelled escalation", controller.getDid());
        // Dropping a pending escalation means a later stream start will not announce it.
        escalatedDevicesWaitingForStream.remove(controller.getDid());

        try {
            NotificationEventPublisher<AbstractNotificationEvent> publisher = getNotificationEventPublisher();
            publisher.publish(new DeviceEscalationStopNotificationEvent(controller));
        } catch (NotificationException e) {
            LOG.error(e, "Failed to publish escalation stop notification");
        }
    }

    /**
     * In order to only send a message within a specific frequency some assessment is needed to determine if a message is needed or not.
     * This assessment is done using the following rules:
     * <li>If the device is streaming and sent message time is >= the current time minus the message wait time then no signal is sent</li>
     * <li>If the device is not streaming and cancellation time is >= the current time minus the message wait time then no signal is sent</li>
     * <p>
     * This allows a start and a stop message to be sent within a time period, but blocks
     * further start and stop messages from being sent within said time period
     *
     * @return true signal should be sent, false otherwise
     */
    public boolean enoughTimeHasPassedToNotify(StreamingState state) {
        // Cutoff in milliseconds; for example with a 60 second wait at 1,000,000 ms the cutoff is
        // 940,000, so a notification sent at 950,000 blocks another. A notification sent exactly
        // at the cutoff also blocks.
        long nextMessageTime = DateUtil.currentTimeMillis() - (messageWaitTime * 1000);
        return (state.streaming && state.startedNotificationSent < nextMessageTime) ||
                (!state.streaming && state.stoppedNotificationSent < nextMessageTime);
    }

    private void notifyEscalationStarted(DeviceController controller) {
        try {
            NotificationEventPublisher<AbstractNotificationEvent> publisher = getNotificationEventPublisher();
            publisher.publish(new DeviceEscalationStartNotificationEvent(controller));
        } catch (NotificationException e) {
            LOG.error(e, "Failed to publish escalation start notification");
        }
    }

    private <T extends AbstractNotificationEvent> NotificationEventPublisher<T> getNotificationEventPublisher() {
        // The publisher is looked up on every call rather than held, so each publish uses whatever
        // the dependency resolver currently supplies.
        return notificationLogic.getLogic().dependencyResolver().getInstanceOf(NotificationEventPublisherFactory.class).create();
    }
}
