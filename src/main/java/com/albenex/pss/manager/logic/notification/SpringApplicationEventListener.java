/*
 * Receives notification events that are published through the Spring application context. It hands
 * each event to the notification event processor on an asynchronous thread and logs any
 * NotificationException together with the event type.
 */
package com.albenex.pss.manager.logic.notification;

import com.albenex.pss.spring.FactoriesConfiguration;
import com.albenex.pss.util.Log;

import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

@Component
public class SpringApplicationEventListener<T extends AbstractNotificationEvent> implements NotificationEventListener<T> {
    private final NotificationEventProcessor<T> processor;
    private final Log log;

    public SpringApplicationEventListener(NotificationEventProcessor<T> processor, FactoriesConfiguration.LogFactory logFactory) {
        this.processor = processor;
        this.log = logFactory.create(SpringApplicationEventListener.class);
    }

    @Override
    @EventListener
    @Async
    public void handleEvent(T event) {
        // The handler runs asynchronously and returns void, so no caller receives a failure;
        // processing errors are only logged here.
        try {
            processor.process(event);
        } catch (NotificationException e) {
            log.error(e, "Failed to process notification event: " + event.getType());
        }
    }

}
