/*
 * Chooses the message builder for an event class and channel through a two-level table and asks
 * the dependency resolver for an instance of that class. Both escalation start and stop events use
 * the default builder for EMAIL and SMS and their own push builder for PUSH; those builder classes
 * are declared as prototype beans in NotificationConfiguration.
 */
package com.albenex.pss.manager.logic.notification;

import com.albenex.pss.manager.logic.notification.device.escalation.DefaultDeviceEscalationNotificationMessageBuilder;
import com.albenex.pss.manager.logic.notification.device.escalation.DeviceEscalationStartNotificationEvent;
import com.albenex.pss.manager.logic.notification.device.escalation.DeviceEscalationStartPushNotificationMessageBuilder;
import com.albenex.pss.manager.logic.notification.device.escalation.DeviceEscalationStopNotificationEvent;
import com.albenex.pss.manager.logic.notification.device.escalation.DeviceEscalationStopPushNotificationMessageBuilder;
import com.albenex.pss.util.DependencyResolver;

import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class NotificationMessageBuilderFactory {

    /**
     * Outer key is the exact event class, inner key the channel; adding an event type needs its
     * own inner map, and a channel missing from an inner map makes create() throw for that pair.
     */
    private static final Map<Class<?>, Map<NotificationChannelType, Class<?>>> BUILDERS = Map.of(
            DeviceEscalationStartNotificationEvent.class, Map.of(
                    NotificationChannelType.EMAIL, DefaultDeviceEscalationNotificationMessageBuilder.class,
                    NotificationChannelType.SMS, DefaultDeviceEscalationNotificationMessageBuilder.class,
                    NotificationChannelType.PUSH, DeviceEscalationStartPushNotificationMessageBuilder.class
            ),
            DeviceEscalationStopNotificationEvent.class, Map.of(
                    NotificationChannelType.EMAIL, DefaultDeviceEscalationNotificationMessageBuilder.class,
                    NotificationChannelType.SMS, DefaultDeviceEscalationNotificationMessageBuilder.class,
                    NotificationChannelType.PUSH, DeviceEscalationStopPushNotificationMessageBuilder.class
            )
    );

    private final DependencyResolver dependencyResolver;

    public NotificationMessageBuilderFactory(DependencyResolver dependencyResolver) {
        this.dependencyResolver = dependencyResolver;
    }

    /**
     * Example: (DeviceEscalationStopNotificationEvent.class, PUSH) resolves
     * DeviceEscalationStopPushNotificationMessageBuilder; an unlisted event class gets
     * IllegalArgumentException, and a null class or channel throws NullPointerException from the
     * table lookup.
     */
    public <T extends AbstractNotificationEvent> NotificationMessageBuilder<T> create(Class<T> eventClass, NotificationChannelType channelType) {
        // Each level is looked up twice, once to check and once to fetch; the tables are
        // immutable, so the two cannot disagree.
        if (BUILDERS.containsKey(eventClass) && BUILDERS.get(eventClass).containsKey(channelType)) {
            //noinspection unchecked
            return dependencyResolver.getInstanceOf((Class<NotificationMessageBuilder<T>>) BUILDERS.get(eventClass).get(channelType));
        }
        throw new IllegalArgumentException("Unsupported event type: " + eventClass.getName() + " for channel: " + channelType);
    }
}
