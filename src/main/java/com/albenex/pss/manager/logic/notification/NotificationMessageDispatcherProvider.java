/*
 * Turns a channel into a dispatcher in two steps: the table names a factory class per channel, the
 * dependency resolver supplies that factory, and the factory's create() builds the dispatcher.
 */
package com.albenex.pss.manager.logic.notification;

import com.albenex.pss.util.DependencyResolver;

import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class NotificationMessageDispatcherProvider {

    private static final Map<NotificationChannelType, Class<? extends AbstractNotificationMessageDispatcherFactory>> FACTORIES = Map.of(
            NotificationChannelType.EMAIL, EmailDispatcherFactory.class,
            NotificationChannelType.SMS, SmsDispatcherFactory.class,
            NotificationChannelType.PUSH, PushNotificationDispatcherFactory.class
    );

    private final DependencyResolver dependencyResolver;

    public NotificationMessageDispatcherProvider(DependencyResolver dependencyResolver) {
        this.dependencyResolver = dependencyResolver;
    }

    /**
     * Declared as throwing Exception because factory create() methods may raise checked
     * exceptions, as the push factory's key and notification exceptions show. Whether a dispatcher
     * is new on each call is decided by the factory's create(); a null channel throws
     * NullPointerException from the Map.of lookup.
     */
    public NotificationMessageDispatcher getDispatcher(NotificationChannelType channelType) throws Exception {
        if (FACTORIES.containsKey(channelType)) {
            AbstractNotificationMessageDispatcherFactory factory = dependencyResolver.getInstanceOf(FACTORIES.get(channelType));
            return factory.create();
        }
        throw new IllegalArgumentException("Unsupported notification channel: " + channelType);

    }
}
