/*
 * Hands out the notification event publisher, which is the resolver's
 * SpringApplicationEventPublisher whatever event type the caller asks for.
 */
package com.albenex.pss.manager.logic.notification;

import com.albenex.pss.util.DependencyResolver;

import org.springframework.stereotype.Component;

@Component
public class NotificationEventPublisherFactory {

    private final DependencyResolver dependencyResolver;

    public NotificationEventPublisherFactory(DependencyResolver dependencyResolver) {
        this.dependencyResolver = dependencyResolver;
    }

    /**
     * T comes only from the call site; no event class is passed, so one publisher class serves
     * every event type.
     */
    public <T extends AbstractNotificationEvent> NotificationEventPublisher<T> create() {
        return dependencyResolver.getInstanceOf(SpringApplicationEventPublisher.class);
    }
}
