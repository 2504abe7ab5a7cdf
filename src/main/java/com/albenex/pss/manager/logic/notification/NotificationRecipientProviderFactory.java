/*
 * Returns the recipient provider for an event class from a fixed table, resolved through the
 * dependency resolver; escalation start and stop events share
 * DeviceEscalationNotificationRecipientProvider.
 */
package com.albenex.pss.manager.logic.notification;

import com.albenex.pss.manager.logic.notification.device.escalation.DeviceEscalationNotificationRecipientProvider;
import com.albenex.pss.manager.logic.notification.device.escalation.DeviceEscalationStartNotificationEvent;
import com.albenex.pss.manager.logic.notification.device.escalation.DeviceEscalationStopNotificationEvent;
import com.albenex.pss.util.DependencyResolver;

import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class NotificationRecipientProviderFactory {

    /**
     * Matching is by exact class, and unlike the validator factory there is no fallback, so any
     * other event class makes create() throw IllegalArgumentException.
     */
    private static final Map<Class<?>, Class<?>> PROVIDERS = Map.of(
            DeviceEscalationStartNotificationEvent.class, DeviceEscalationNotificationRecipientProvider.class,
            DeviceEscalationStopNotificationEvent.class, DeviceEscalationNotificationRecipientProvider.class
    );

    private final DependencyResolver dependencyResolver;

    public NotificationRecipientProviderFactory(DependencyResolver dependencyResolver) {
        this.dependencyResolver = dependencyResolver;
    }

    /**
     * A null eventClass throws NullPointerException from the Map.of containsKey call before the
     * else branch is reached.
     */
    public <T extends AbstractNotificationEvent> NotificationRecipientProvider<T> create(Class<T> eventClass) {
        if (PROVIDERS.containsKey(eventClass)) {
            //noinspection unchecked
            return (NotificationRecipientProvider<T>) dependencyResolver.getInstanceOf(PROVIDERS.get(eventClass));
        } else {
            throw new IllegalArgumentException("No provider found for event type: " + eventClass.getName());
        }
    }
}
