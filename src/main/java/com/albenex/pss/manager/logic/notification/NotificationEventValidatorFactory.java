/*
 * Picks the validator for an event's class: the two device-escalation event classes get their
 * dedicated validator from the dependency resolver, and every other class gets a validator that
 * accepts anything.
 */
package com.albenex.pss.manager.logic.notification;

import com.albenex.pss.manager.logic.notification.device.escalation.DeviceEscalationStartNotificationEvent;
import com.albenex.pss.manager.logic.notification.device.escalation.DeviceEscalationStartNotificationEventValidator;
import com.albenex.pss.manager.logic.notification.device.escalation.DeviceEscalationStopNotificationEvent;
import com.albenex.pss.manager.logic.notification.device.escalation.DeviceEscalationStopNotificationEventValidator;
import com.albenex.pss.util.DependencyResolver;

import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class NotificationEventValidatorFactory {

    /**
     * Keys are matched by exact class equality, so a subclass of a listed event falls through to
     * the do-nothing default.
     */
    private static final Map<Class<?>, Class<?>> validators = Map.of(
            DeviceEscalationStartNotificationEvent.class, DeviceEscalationStartNotificationEventValidator.class,
            DeviceEscalationStopNotificationEvent.class, DeviceEscalationStopNotificationEventValidator.class
    );

    private final DependencyResolver dependencyResolver;

    public NotificationEventValidatorFactory(DependencyResolver dependencyResolver) {
        this.dependencyResolver = dependencyResolver;
    }

    /**
     * Only the type argument T goes unchecked; the table values are untyped Class objects, so
     * nothing ties a validator's event type to its key at compile time.
     */
    @SuppressWarnings("unchecked")
    public <T extends AbstractNotificationEvent> NotificationEventValidator<T> create(Class<? extends AbstractNotificationEvent> eventClass) {
        // A null eventClass throws NullPointerException from the Map.of containsKey call instead
        // of getting the default.
        return validators.containsKey(eventClass)
                ? (NotificationEventValidator<T>) dependencyResolver.getInstanceOf(validators.get(eventClass))
                : createDefaultValidator();
    }

    /**
     * A new lambda on each call; it never throws, so validation passes for any event, a null one
     * included.
     */
    private <T extends AbstractNotificationEvent> NotificationEventValidator<T> createDefaultValidator() {
        return event -> {}; // Default validator does nothing
    }
}
