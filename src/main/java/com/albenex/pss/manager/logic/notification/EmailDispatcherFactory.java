/*
 * Builds the email dispatcher from the current settings each time create is called. When email is
 * switched off, it clears the init-failure warning and returns a disabled dispatcher over the
 * no-op service. Otherwise it creates and initialises an email service and returns a dispatcher
 * whose success callback clears the server-error warning.
 */
package com.albenex.pss.manager.logic.notification;

import com.albenex.pss.manager.logic.WarningsManager;
import com.albenex.pss.manager.logic.certificates.KeyInvalidException;
import com.albenex.pss.manager.logic.certificates.ScrambleKeyMissingException;
import com.albenex.pss.manager.model.EmailProperties;
import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.manager.model.monitor.NotificationWarning;
import com.albenex.pss.manager.model.monitor.Warning;
import com.albenex.pss.spring.FactoriesConfiguration;
import com.albenex.pss.util.Log;

import java.util.function.Supplier;

import org.springframework.stereotype.Component;

@Component
public class EmailDispatcherFactory extends AbstractNotificationMessageDispatcherFactory {

    private static final String SERVICE_NAME = "Email Message Service";

    private final EmailServiceProvider emailServiceProvider;
    private final Supplier<Settings> settingsProvider;
    private final WarningsManager warningsManager;
    private final Log log;

    public EmailDispatcherFactory(EmailServiceProvider emailServiceProvider,
                                  Supplier<Settings> settingsProvider,
                                  WarningsManager warningsManager,
                                  FactoriesConfiguration.LogFactory logFactory) {
        this.emailServiceProvider = emailServiceProvider;
        this.settingsProvider = settingsProvider;
        this.warningsManager = warningsManager;
        this.log = logFactory.create(EmailDispatcherFactory.class);
    }

    @Override
    public MessageServiceDispatcher create() throws KeyInvalidException, ScrambleKeyMissingException, NotificationException {
        // Settings are read through the supplier on every call, so a later create picks up changed
        // email properties.
        EmailProperties emailProperties = settingsProvider.get().getEmailProperties();
        if (!emailProperties.enable) {
            warningsManager.clearWarning(new NotificationWarning(Warning.WarningCode.NOTIFICATION_INIT_FAILED,
                    SERVICE_NAME, null, null));
            // Disabled and with no callback, so the processor logs and skips email addresses while
            // this dispatcher is in use.
            return new MessageServiceDispatcher(new DummyMessageService(), false, null);
        }

        EmailMessageService service = emailServiceProvider.createEmailService(emailProperties);
        // A false result keeps the real service but marks the dispatcher disabled, so dispatch
        // sends nothing.
        boolean enabled = service.initialise();
        if (!enabled) {
            log.warn("Email notifications have been disabled.");
        }
        // The callback runs after every successful send, so a server-error warning is cleared as
        // soon as a message goes through.
        return new MessageServiceDispatcher(service, enabled,
                ()-> warningsManager.clearWarning(new NotificationWarning(Warning.WarningCode.NOTIFICATION_SERVER_ERROR,
                        SERVICE_NAME, null, null)));
    }
}
