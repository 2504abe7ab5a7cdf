/*
 * Builds SMS dispatchers around one Twilio message service that is initialised once, from the
 * constructor. init records in the enabled flag whether the service can be used. If initialisation
 * fails, the failure is logged and raised as a system warning rather than propagated. Each call to
 * create passes a new dispatcher the shared service, the current flag and a callback that clears
 * the SMS server-error warning.
 */
package com.albenex.pss.manager.logic.notification;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.logic.WarningsManager;
import com.albenex.pss.manager.model.monitor.NotificationWarning;
import com.albenex.pss.manager.model.monitor.Warning;
import com.albenex.pss.spring.FactoriesConfiguration;
import com.albenex.pss.util.Log;

import org.springframework.stereotype.Component;

@Component
public class SmsDispatcherFactory extends AbstractNotificationMessageDispatcherFactory {
    private static final String SERVICE_NAME = "SMS Message Service";

    private final TwilioMessageService messageService;
    private final WarningsManager warningsManager;
    private final UiBundle.Accessor serverBundle;
    private final Log log;

    /**
     * Stays false when initialisation throws or when the service reports that it has no
     * configuration, so every dispatcher created afterwards receives false.
     */
    private boolean enabled = false;

    public SmsDispatcherFactory(TwilioMessageService messageService, WarningsManager warningsManager,
                    UiBundle.Accessor serverBundle, FactoriesConfiguration.LogFactory logFactory) {
        this.messageService = messageService;
        this.warningsManager = warningsManager;
        this.serverBundle = serverBundle;
        this.log = logFactory.create(SmsDispatcherFactory.class);
        init();
    }

    @Override
    public MessageServiceDispatcher create() throws NotificationException {
        return new MessageServiceDispatcher(messageService, enabled, () -> warningsManager
                        .clearWarning(new NotificationWarning(Warning.WarningCode.NOTIFICATION_SERVER_ERROR, SERVICE_NAME, null, null)));
    }

    private void init() {
        try {
            enabled = messageService.initialise();
        } catch (NotificationException e) {
            String message = e.getMessage();
            log.error("raiseSystemWarning: %s, %s, %s, %s", Warning.WarningCode.NOTIFICATION_INIT_FAILED, SERVICE_NAME,
                            serverBundle.formatString(UiBundle.Key.NotificationWarningSmsServiceInitTitle), message);
            warningsManager.addWarning(new NotificationWarning(Warning.WarningCode.NOTIFICATION_INIT_FAILED, SERVICE_NAME,
                            UiBundle.Key.NotificationWarningSmsServiceInitTitle, message));
            // Returning here leaves enabled false and skips the disabled warning below, because
            // this failure has already been logged and reported as a warning.
            return;
        }
        if (!enabled) {
            log.warn("SMS notifications have been disabled.");
        }
    }
}
