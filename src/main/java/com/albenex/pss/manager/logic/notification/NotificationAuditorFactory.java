/*
 * Maps each notification channel to an auditor class and asks the dependency resolver for an
 * instance of it, so callers get an auditor by channel without knowing its concrete type.
 */
package com.albenex.pss.manager.logic.notification;

import com.albenex.pss.util.DependencyResolver;

import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class NotificationAuditorFactory {

    /**
     * EMAIL and SMS share DefaultNotificationAuditor while PUSH gets PushNotificationAuditor; a
     * channel added to NotificationChannelType without an entry here reaches the throw in
     * create().
     */
    private static final Map<NotificationChannelType, Class<? extends NotificationAuditor>> AUDITORS = Map.of(
        NotificationChannelType.EMAIL, DefaultNotificationAuditor.class,
        NotificationChannelType.SMS, DefaultNotificationAuditor.class,
        NotificationChannelType.PUSH, PushNotificationAuditor.class
    );

    private final DependencyResolver dependencyResolver;

    public NotificationAuditorFactory(DependencyResolver dependencyResolver) {
        this.dependencyResolver = dependencyResolver;
    }

    /**
     * A null channelType throws NullPointerException from the Map.of containsKey lookup, not the
     * IllegalArgumentException below, since these immutable tables reject null queries.
     */
    public NotificationAuditor create(NotificationChannelType channelType) throws IllegalArgumentException {
        if(AUDITORS.containsKey(channelType)) {
            return dependencyResolver.getInstanceOf(AUDITORS.get(channelType));
        }
        throw new IllegalArgumentException("Unsupported notification channel: " + channelType);
    }
}
