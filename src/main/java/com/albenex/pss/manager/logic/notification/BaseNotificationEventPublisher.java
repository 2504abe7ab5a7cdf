/*
 * Publishes an event in two steps: it validates the event with a validator chosen by the event's
 * runtime class, then wraps it in a DurableNotificationEvent and puts it on the event bus.
 */
package com.albenex.pss.manager.logic.notification;

public abstract class BaseNotificationEventPublisher<T extends AbstractNotificationEvent> implements NotificationEventPublisher<T> {

    private final NotificationEventValidatorFactory validatorFactory;
    private final NotificationEventBus eventBus;

    protected BaseNotificationEventPublisher(NotificationEventValidatorFactory validatorFactory, NotificationEventBus eventBus) {
        this.validatorFactory = validatorFactory;
        this.eventBus = eventBus;
    }

    @Override
    public void publish(T event) throws NotificationException {
        NotificationEventValidator<T> validator = validatorFactory.create(event.getClass());
        // If validation throws, persist is never reached, so the bus only receives events that
        // passed their validator.
        validator.validate(event);

        persist(event);
    }

    /**
     * Protected so a subclass can change how a validated event is stored.
     */
    protected void persist(T event) {
        eventBus.putEvent(new DurableNotificationEvent<>(event));
    }
}
