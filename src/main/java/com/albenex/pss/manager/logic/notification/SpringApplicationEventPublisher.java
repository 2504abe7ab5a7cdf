/*
 * Publishes a notification event first through the base publisher, which is built with the
 * validator factory and event bus, and then through Spring's application event publisher.
 */
package com.albenex.pss.manager.logic.notification;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;

@Component
public class SpringApplicationEventPublisher<T extends AbstractNotificationEvent> extends BaseNotificationEventPublisher<T> {
    private final ApplicationEventPublisher applicationEventPublisher;

    public SpringApplicationEventPublisher(ApplicationEventPublisher applicationEventPublisher,
                    NotificationEventValidatorFactory validatorFactory, NotificationEventBus eventBus) {
        super(validatorFactory, eventBus);
        this.applicationEventPublisher = applicationEventPublisher;
    }

    @Override
    public void publish(T event) throws NotificationException {
        // If the base publish throws, the exception propagates and the event never reaches the
        // Spring listeners.
        super.publish(event);
        applicationEventPublisher.publishEvent(event);
    }
}
