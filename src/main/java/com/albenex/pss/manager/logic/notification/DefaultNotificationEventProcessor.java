/*
 * Delivers one event to every address of every recipient. For each address it checks that the
 * channel is enabled, gets that channel's auditor and dispatcher, builds a message from the event,
 * recipient and address, dispatches it, and audits success or failure. Both loops run as parallel
 * streams, so the channel controller, factories, builders, dispatchers and auditors may be called
 * concurrently. process returns only when all addresses have been handled.
 */
package com.albenex.pss.manager.logic.notification;

import com.albenex.pss.spring.FactoriesConfiguration;
import com.albenex.pss.util.Log;

import java.util.Arrays;

import org.springframework.stereotype.Component;

@Component
public class DefaultNotificationEventProcessor<T extends AbstractNotificationEvent> implements NotificationEventProcessor<T> {

    private final NotificationChannelController channelController;
    private final NotificationRecipientProviderFactory recipientProviderFactory;
    private final NotificationMessageBuilderFactory messageBuilderFactory;
    private final NotificationMessageDispatcherProvider dispatcherProvider;
    private final NotificationAuditorFactory auditorFactory;
    private final Log log;

    public DefaultNotificationEventProcessor(NotificationChannelController channelController,
                                             NotificationRecipientProviderFactory recipientProviderFactory,
                                             NotificationMessageBuilderFactory messageBuilderFactory,
                                             NotificationMessageDispatcherProvider dispatcherProvider,
                                             NotificationAuditorFactory auditorFactory,
                                             FactoriesConfiguration.LogFactory logFactory) {
        this.channelController = channelController;
        this.recipientProviderFactory = recipientProviderFactory;
        this.messageBuilderFactory = messageBuilderFactory;
        this.dispatcherProvider = dispatcherProvider;
        this.auditorFactory = auditorFactory;
        this.log = logFactory.create(DefaultNotificationEventProcessor.class);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void process(T event) throws NotificationException {
        // Unchecked cast of the runtime class, used to pick the recipient provider and message
        // builder for this exact event class.
        Class<T> eventClass = (Class<T>) event.getClass();
        NotificationEventType eventType = event.getType();
        NotificationRecipientProvider<T> recipientProvider = recipientProviderFactory.create(eventClass);

        recipientProvider.getRecipients(event).parallelStream().forEach(recipient ->

                Arrays.stream(recipient.addresses()).parallel().forEach(address -> {

                    NotificationChannelType channel = address.channel();
                    if (!channelController.isChannelEnabled(channel)) {
                        // A disabled channel is skipped quietly, with no log entry and no audit
                        // record.
                        return;
                    }

                    NotificationAuditor auditor;
                    NotificationMessageDispatcher dispatcher;
                    try {
                        auditor = auditorFactory.create(channel);
                        dispatcher = dispatcherProvider.getDispatcher(channel);
                    } catch (Exception e) {
                        // The lambda cannot throw checked exceptions, so factory failures are
                        // wrapped unchecked; the exception propagates out of forEach and out of
                        // process.
                        throw new RuntimeException(e);
                    }

                    // A dispatcher that is not enabled is logged as an error and skipped without
                    // an audit record.
                    if (!dispatcher.isEnabled()) {
                        log.error("Notification dispatcher for channel %s is not enabled", channel);
                        return;
                    }

                    NotificationMessageBuilder<T> messageBuilder = messageBuilderFactory.create(eventClass, channel);

                    NotificationMessage message;
                    try {
                        message = messageBuilder.withEvent(event)
                                .withRecipient(recipient)
                                .withRecipientAddress(address)
                                .build();
                    } catch (NotificationException e) {
                        log.error("Failed to build notification message for address %s via channel %s: %s",
                                address.address(), channel, e.getMessage());
                        return;
                    }

                    try {
                        dispatcher.dispatch(message);
                        // Success is audited only after dispatch returns. Any exception is caught
                        // below and recorded as a failure, including one thrown by recordSuccess
                        // itself.
                        auditor.recordSuccess(eventType, recipient, address);
                    } catch (Exception e) {
                        log.error("Failed to send notification message to address %s via channel %s: %s",
                                address.address(), channel, e.getMessage());
                        auditor.recordFailure(eventType, recipient, address);
                    }
                })
        );
    }
}
