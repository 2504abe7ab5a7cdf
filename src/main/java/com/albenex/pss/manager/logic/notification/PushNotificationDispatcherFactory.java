/*
 * Builds push dispatchers over one shared HttpMessageService. The service is initialised once,
 * from the constructor, and the outcome is kept in the enabled flag that each dispatcher made by
 * create() is given; an initialisation failure leaves the flag false, logs the error and raises a
 * NOTIFICATION_INIT_FAILED warning. Each dispatcher also carries a callback that clears the
 * NOTIFICATION_SERVER_ERROR warning for this service.
 */
package com.albenex.pss.manager.logic.notification;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.logic.WarningsManager;
import com.albenex.pss.manager.logic.certificates.KeyInvalidException;
import com.albenex.pss.manager.logic.certificates.ScrambleKeyMissingException;
import com.albenex.pss.manager.model.monitor.NotificationWarning;
import com.albenex.pss.manager.model.monitor.Warning;
import com.albenex.pss.spring.FactoriesConfiguration;
import com.albenex.pss.util.Log;

import org.springframework.stereotype.Component;

@Component
public class PushNotificationDispatcherFactory extends AbstractNotificationMessageDispatcherFactory {
    private static final String SERVICE_NAME = "Push Notification Service";

    private final HttpMessageService messageService;
    private final WarningsManager warningsManager;
    private final UiBundle.Accessor serverBundle;
    private final Log log;

    /**
     * Stays false unless initialise() returns true, and is never changed after construction, so
     * dispatchers created later all see the result of that single start-up attempt.
     */
    private boolean enabled = false;

    public PushNotificationDispatcherFactory(HttpMessageService messageService,
                                             WarningsManager warningsManager,
                                             UiBundle.Accessor serverBundle,
                                             FactoriesConfiguration.LogFactory logFactory) {
        this.messageService = messageService;
        this.warningsManager = warningsManager;
        this.serverBundle = serverBundle;
        this.log = logFactory.create(PushNotificationDispatcherFactory.class);

        // Runs last, after every field init() reads (messageService, log, warningsManager,
        // serverBundle) has been assigned.
        init();
    }

    @Override
    public MessageServiceDispatcher create() throws KeyInvalidException, ScrambleKeyMissingException, NotificationException {
        // The callback creates a NotificationWarning for NOTIFICATION_SERVER_ERROR and this
        // service each time it runs, with null for the last two arguments, and passes it to
        // clearWarning.
        return new MessageServiceDispatcher(messageService, enabled,
                () -> warningsManager.clearWarning(new NotificationWarning(
                        Warning.WarningCode.NOTIFICATION_SERVER_ERROR,
                        SERVICE_NAME,
                        null,
                        null)));
    }

    private void init() {
        try {
            enabled = messageService.initialise();
        } catch (NotificationException e) {
            String message = e.getMessage();
            // The log line uses the formatted title text from the bundle, while the warning below
            // is given the bundle key itself.
            log.error("raiseSystemWarning: %s, %s, %s, %s",
                    Warning.WarningCode.NOTIFICATION_INIT_FAILED,
                    SERVICE_NAME,
                    serverBundle.formatString(UiBundle.Key.NotificationWarningHttpServiceInitTitle),
                    message);
            warningsManager.addWarning(new NotificationWarning(
                    Warning.WarningCode.NOTIFICATION_INIT_FAILED,
                    SERVICE_NAME,
                    UiBundle.Key.NotificationWarningHttpServiceInitTitle,
                    message));
            // Returning here skips the "disabled" warning below so it is not logged on top of the
            // init failure; enabled was never assigned and keeps its false value.
            return;
        }
        if (!enabled) {
            log.warn("Http notifications have been disabled.");
        }
    }
}
