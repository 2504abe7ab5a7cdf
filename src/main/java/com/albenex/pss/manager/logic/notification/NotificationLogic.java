/*
 * Sends stream-start, stream-stop, first-login, storage-threshold, test and scheduled-report
 * notifications over email, SMS and HTTP, and stamps per-user acknowledgement times for in-app
 * notifications. initialise must run first: it uses the given executor or creates a single-thread
 * one, sets up the channels (all three on the database core, or only those the grid worker
 * allows), and derives the enabled flag that every public send method checks. Each send queues a
 * task that opens a database context, finds recipients by role permissions, calls sendEmail and
 * sendSms per recipient and sendHttp once, then clears server-error warnings for the channels that
 * succeeded before committing. Email service state is shared through emailUpdateLock because a
 * configuration change can replace the email service while sends run.
 */
package com.albenex.pss.manager.logic.notification;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.auth.PssOptionalFeature;
import com.albenex.pss.manager.Brand;
import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.logic.BaseLogic;
import com.albenex.pss.manager.logic.certificates.KeyInvalidException;
import com.albenex.pss.manager.logic.certificates.ScrambleKeyMissingException;
import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.logic.notification.reports.ReportNotificationException;
import com.albenex.pss.manager.logic.notification.reports.ReportNotificationHandler;
import com.albenex.pss.manager.logic.notification.reports.ReportNotificationHandlerFactory;
import com.albenex.pss.manager.logic.notification.reports.ReportNotificationTemplateFields;
import com.albenex.pss.manager.logic.selfservice.SelfServiceLogic;
import com.albenex.pss.manager.logic.streaming.StreamingState;
import com.albenex.pss.manager.model.AuditUser;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.EmailProperties;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.monitor.NotificationWarning;
import com.albenex.pss.manager.model.monitor.Warning;
import com.albenex.pss.manager.model.reports.ReportJob;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.model.users.PssUserStats;
import com.albenex.pss.manager.webserver.api.dto.GeoFixEntryAdto;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.MultiList;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.ThreadUtil;
import com.albenex.pss.util.http.HttpUtil;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Channel flags and service references are instance state written by initialisation, configuration
 * changes and shutdown, and read by tasks running on the notification executor.
 */
public class NotificationLogic extends BaseLogic {

    private final static Log LOG = Log.makeLog();

    /**
     * These three strings are the service-name half of each warning key, so raising and clearing a
     * warning for a channel must use the same constant.
     */
    private final static String EMAIL_SERVICE = "Email Message Service";
    private final static String SMS_SERVICE = "SMS Message Service";
    private final static String HTTP_SERVICE = "Http Message Service";

    /**
     * Builds both the live email service and the throwaway services used by testEmailProperties.
     */
    private final EmailServiceProvider emailServiceProvider;

    /**
     * enabled is the OR of the three channel flags; public send methods test it before queueing,
     * and the stream start and stop tasks test it again when they run.
     */
    private boolean enabled, smsEnabled, emailEnabled, httpEnabled;
    /**
     * Held while emailService and emailEnabled are replaced and while an email is sent, so a send
     * never sees a half-replaced service.
     */
    final private Object emailUpdateLock = new Object();
    private MessageService emailService, smsService;
    private HttpMessageService httpService;
    private ExecutorService notificationsExecutor;
    private DeviceStreamingAndEscalationListener deviceStreamingListener;
    private PssServerListener.ConfigChangeListener configChangeListener;
    /**
     * Static, so every instance shares the last value set by initialise; it stays null until
     * initialise runs.
     */
    private static String mobileValidationRegex;

    /**
     * Only stores collaborators; no service or listener exists until initialise is called.
     */
    public NotificationLogic(Logic logic, PssServerListenerSet listeners, EmailServiceProvider emailServiceProvider) {
        super(logic, listeners);
        this.emailServiceProvider = emailServiceProvider;
    }

    /**
     * Passing null makes initialise create its own named single-thread executor.
     */
    public void initialise() {
        initialise(null);
    }

    /**
     * When the notification feature is absent the executor stays null and enabled stays false, so
     * every public send method returns without doing anything; the SMS regex and listener setup
     * still run.
     */
    public void initialise(ExecutorService executor) {
        if (PssOptionalFeature.hasNotification()) {
            notificationsExecutor = Objects.requireNonNullElseGet(executor,
                    () -> ThreadUtil.newSingleThreadExecutor("NotificationLogic", 0L));
            // The database core runs all three channels; any other node only starts the channels
            // its grid settings allow.
            if (logic.gridLogic().isDbCore()) {
                initSmsService();
                initEmailService();
                initHttpService();
            } else {
                initServicesForGrid();
            }
            // Example: SMS off, email on, HTTP off gives enabled true, so stream, login and
            // storage events are queued and only the email path does work.
            enabled = (smsEnabled || emailEnabled || httpEnabled);
        }
        mobileValidationRegex = getInitSettings().getSmsRegex();

        // With enabled false on the core this removes any stream listener but still registers the
        // configuration listener, so enabling email later in settings can turn notifications on.
        initialiseListener(enabled);
    }

    /**
     * initialise returning false means HTTP is switched off rather than broken, so only a thrown
     * exception raises the init-failed warning.
     */
    private void initHttpService() {
        try {
            httpService = new HttpMessageService(getInitSettings(), HttpUtil.getHttpClient());
            httpEnabled = httpService.initialise();
            if (!httpEnabled) {
                LOG.info("Http notifications have been disabled.");
            }
        } catch (Exception ex) {
            LOG.error(ex, "Error initialising Http Service");
            raiseSystemWarning(Warning.WarningCode.NOTIFICATION_INIT_FAILED, HTTP_SERVICE,
                    UiBundle.Key.NotificationWarningHttpServiceInitTitle,
                    ex.getMessage());
            // sendHttp tests httpEnabled before touching httpService, so a null service paired
            // with a false flag is never dereferenced there.
            httpService = null;
            httpEnabled = false;
        }
    }

    /**
     * setupEmailServiceFromProperties catches its own failures, so this outer catch handles errors
     * from reading the settings or the email properties themselves.
     */
    private void initEmailService() {
        try {
            EmailProperties emailProperties = logic.getSettings().getEmailProperties();
            setupEmailServiceFromProperties(emailProperties);
            if (!emailEnabled) {
                LOG.info("Email notifications have been disabled.");
            }
        } catch (Exception ex) {
            raiseSystemWarning(Warning.WarningCode.NOTIFICATION_INIT_FAILED, EMAIL_SERVICE,
                    UiBundle.Key.NotificationWarningEmailServiceInitTitle,
                    ex.getMessage());
            emailService = null;
            emailEnabled = false;
        }
    }

    /**
     * Only NotificationException is caught; any other exception from building or initialising the
     * SMS service reaches the caller of initialise.
     */
    private void initSmsService() {
        try {
            smsService = new TwilioMessageService(getInitSettings());
            smsEnabled = smsService.initialise();
            if (!smsEnabled) {
                LOG.info("SMS notifications have been disabled.");
            }
        } catch (NotificationException ex) {
            raiseSystemWarning(Warning.WarningCode.NOTIFICATION_INIT_FAILED, SMS_SERVICE,
                    UiBundle.Key.NotificationWarningSmsServiceInitTitle,
                    ex.getMessage());
            smsService = null;
            smsEnabled = false;
        }
    }

    /**
     * The service is created even when the properties disable email, so getEmailService can return
     * a non-null service while emailEnabled is false. A deliberate disable clears any earlier
     * init-failed warning for email, because a switched-off channel is not a failure. Java
     * monitors are reentrant, so callers already holding emailUpdateLock can call this without
     * blocking.
     */
    private void setupEmailServiceFromProperties(EmailProperties emailProperties) {
        synchronized (emailUpdateLock) {
            try {
                emailService = emailServiceProvider.createEmailService(emailProperties);
                if (emailProperties.enable) {
                    emailEnabled = emailService.initialise();
                } else {
                    emailEnabled = false;
                    clearSystemWarning(Warning.WarningCode.NOTIFICATION_INIT_FAILED, EMAIL_SERVICE);
                }
            } catch (Exception ex) {
                raiseSystemWarning(Warning.WarningCode.NOTIFICATION_INIT_FAILED, EMAIL_SERVICE,
                        UiBundle.Key.NotificationWarningEmailServiceInitTitle,
                        ex.getMessage());
                emailService = null;
                emailEnabled = false;
            }
        }
    }

    /**
     * enabled first drops email so the overall flag reflects only SMS and HTTP while the old
     * service is torn down. shutdownEmailService removes the configuration listener, and
     * initialiseListener puts it back (on the core, or on a grid worker with email allowed), so
     * later email setting changes keep being picked up. The final recompute turns enabled back on
     * if the new email service initialised.
     */
    public void updateEmailProperties(EmailProperties emailProperties) {
        enabled = smsEnabled || httpEnabled;
        synchronized (emailUpdateLock) {
            LOG.info("Updating email properties");
            shutdownEmailService();
            setupEmailServiceFromProperties(emailProperties);
            if (!emailEnabled) {
                LOG.info("Email notifications have been disabled.");
            }
            enabled = smsEnabled || emailEnabled || httpEnabled;
            initialiseListener(enabled);
            if (emailProperties.enable) {
                LOG.info("Started email service");
            }
        }
    }

    /**
     * Flags are cleared before the services stop, so public send calls made from now on queue
     * nothing and stream tasks that recheck enabled return early. shutdownNow stops queued tasks
     * and interrupts the running one; email is handled last through shutdownEmailService, which
     * also removes the configuration listener.
     */
    public void shutdown() {
        if (deviceStreamingListener != null) {
            logic.removeServerListener(deviceStreamingListener);
        }
        enabled = false;
        smsEnabled = false;
        httpEnabled = false;
        if (smsService != null) {
            smsService.shutdown();
        }
        if (httpService != null) {
            httpService.shutdown();
        }
        if (notificationsExecutor != null) {
            notificationsExecutor.shutdownNow();
        }
        shutdownEmailService();
    }

    /**
     * Clears the email flag before stopping the service so sendEmail skips the channel; the
     * emailService field keeps the old reference until setupEmailServiceFromProperties replaces
     * it.
     */
    void shutdownEmailService() {
        LOG.info("Shutting down email service");
        emailEnabled = false;
        if (configChangeListener != null) {
            listeners.removeServerListener(configChangeListener);
            configChangeListener = null;
        }
        if (emailService != null) {
            emailService.shutdown();
        }
    }

    /**
     * The parameter hides the field of the same name. On the core the stream listener is created
     * once when enabled and removed when not, using the configured notification wait time; grid
     * workers never get a stream listener and only register the configuration listener when worker
     * email is allowed.
     */
    private void initialiseListener(boolean enabled) {
        if (logic.gridLogic().isDbCore()) {
            if (enabled) {
                if (deviceStreamingListener == null) {
                    deviceStreamingListener = new DeviceStreamingAndEscalationListener(this, getInitSettings().getNotificationsWaitTime());
                    logic.addServerListener(deviceStreamingListener);
                }
            } else if (deviceStreamingListener != null) {
                logic.removeServerListener(deviceStreamingListener);
                deviceStreamingListener = null;
            }
            initialiseConfigChangeListener();
        } else if (logic.gridLogic().isGridWorkerEmailNotificationsEnabled()) {
            initialiseConfigChangeListener();
        }
    }

    /**
     * The null check makes repeated calls register one listener only. The lambda ignores every
     * change except email properties and reads the current settings rather than values carried in
     * the change.
     */
    void initialiseConfigChangeListener() {
        if (configChangeListener == null) {
            configChangeListener = changes -> {
                if (changes.emailPropertiesConfigChanged) {
                    updateEmailProperties(logic.getSettings().getEmailProperties());
                }
            };
            listeners.addServerListener(configChangeListener);
        }
    }

    /**
     * Returns the pattern read from init settings by the last initialise call, or null before any
     * call.
     */
    public static String getMobileValidationRegex() {
        return mobileValidationRegex;
    }

    /**
     * Returns at once; the lookup and sending happen on the notification executor.
     */
    public void sendDeviceStreamingNotification(final DeviceController deviceController) {
        if (enabled) {
            notificationsExecutor.execute(() -> deviceStreamingNotification(deviceController));
        }
    }

    /**
     * Rechecks enabled because shutdown or an email reconfiguration may have changed it while the
     * task waited. Without an assigned operator the recipient query cannot run, so nothing is
     * sent.
     */
    private void deviceStreamingNotification(final DeviceController deviceController) {
        if (!enabled) {
            return;
        }
        PssUserOrGroup targetUser;
        targetUser = deviceController.getAssignedOperator();
        if (targetUser == null) {
            LOG.error("Null User in Device Controller. Could not get Device Operator from DeviceController. Therefore cannot find Users who supervise this user.");
            return;
        }
        doNotificationOfStreamStartFor(deviceController, targetUser);
    }

    /**
     * Opens an outer context, resolves role ids for the two stream permissions, and asks for
     * recipients relative to the operator; the third argument, null here, is where the login and
     * storage paths pass their role list.
     */
    private void doNotificationOfStreamStartFor(final DeviceController deviceController, final PssUserOrGroup targetUser) {
        try (PssHibernateThreadContext ctxt = logic.getOuterContext(false)) {
            List<List<Long>> streamSupervisedPermissions = logic.roleLogic().findRoleIdsWithPermissions(PssPermission.NOTIFICATION_RECEIVE_STREAM_SUPERVISED);
            List<List<Long>> streamMePermissions = logic.roleLogic().findRoleIdsWithPermissions(PssPermission.NOTIFICATION_RECEIVE_STREAM_ME);

            // must use the operator user here for the roles to be properly checked
            List<PssUserOrGroup> recipientUsers = ctxt.db.pssUsers.findAllUsersForNotifications(streamMePermissions, streamSupervisedPermissions, null, targetUser);

            // Each flag ends as the outcome of the last send on that channel that either succeeded
            // or hit a server error. Example: email to A succeeds (true), email to B fails with
            // SERVER_ERROR (false), so the email warning raised for B is not cleared afterwards.
            AtomicBoolean sentEmail = new AtomicBoolean(false);
            AtomicBoolean sentSms = new AtomicBoolean(false);
            AtomicBoolean sentHttp = new AtomicBoolean(false);

            Device initiator = deviceController.getDevice();

            // get current geo location
            GeoFixEntryAdto currentGeoLocation = deviceController.getCurrentGeoFix();

            String streamUrl = logic.streamingLogic().getStreamUrl(deviceController);
            String locationUrl = logic.streamingLogic().getLocationUrl(deviceController);
            // The URL check comes before the recipient loop, so no audit users are created and no
            // recipient gets a message without links.
            if (streamUrl == null || locationUrl == null) {
                // no stream address, so nothing is sent and the transaction is dropped
                LOG.warn("Could not create anonymous link because the device '%s' is not streaming.", initiator.getDisplayId());
                ctxt.rollback();
                return;
            }

            // Bundles the device, stream URL and external id as the data for the DEVICE_STREAMING
            // template.
            DeviceStreamInfo deviceStreamInfo = new DeviceStreamInfo(initiator, streamUrl, deviceController.getExternalId());

            // Each recipient gets a template rendered for their email address; the same message
            // object is passed to sendEmail and then sendSms, which each overwrite its recipient
            // address before sending.
            for (PssUserOrGroup recipient : recipientUsers) {
                AuditUser recipientAuditUser = ctxt.db.auditUsers.findOrCreate(recipient, null);
                NotificationMessage message = logic.selfServiceLogic().getNotificationMessage(SelfServiceLogic.TemplateType.DEVICE_STREAMING, recipient.getEmail(), deviceStreamInfo);
                sendEmail(message, recipient, recipientAuditUser, sentEmail, NotificationEventType.STREAM_START, false);
                sendSms(message, recipient, recipientAuditUser, sentSms, NotificationEventType.STREAM_START, false);
            }

            // The HTTP notification is built once, independent of the recipient list, so it goes
            // out even when no user qualifies for email or SMS.
            String deviceDescription = describeDevice(deviceController);
            String systemName = createSystemName();
            // This message only carries the subject text into the HTTP builder.
            NotificationMessage message = new NotificationMessage();
            message.setSubject(String.format("%s : %s has started streaming", systemName, deviceDescription));
            SendHttp.builder(NotificationEventType.STREAM_START)
                    .withSentHttp(sentHttp)
                    .withDeviceController(deviceController)
                    .withSubject(message.getSubject())
                    .withStreamUrl(streamUrl)
                    .withLocationUrl(locationUrl)
                    .withCurrentGeoLocation(currentGeoLocation)
                    .buildAndSendWith(this::sendHttp);

            // record when the start notification was sent while still streaming
            StreamingState streamingState = logic.streamingLogic().getStreamingState(deviceController);
            if (streamingState.streaming) {
                streamingState.startedNotificationSent = DateUtil.currentTimeMillis();
            }

            // Clears the server-error warning for each channel whose flag ended true, so one
            // successful delivery after an outage removes the warning.
            checkAndClearSystemWarning(sentEmail, sentSms, sentHttp);

            // Commit comes after all channels ran; any throwable before it is logged below and the
            // context closes without committing.
            ctxt.commit();
        } catch (Throwable ex) {
            LOG.error(ex, "Error occurred in stream start notification execute.");
        }
    }

    /**
     * Stream stop goes out over HTTP only; no email or SMS is sent for this event.
     */
    public void sendDeviceStreamingStoppedNotification(DeviceController deviceController) {
        if (enabled) {
            notificationsExecutor.execute(() -> doSendStreamingStopped(deviceController));
        }
    }

    /**
     * Unlike stream start there is no operator check: describeDevice falls back to the display id
     * and sendHttp leaves the operator value empty.
     */
    private void doSendStreamingStopped(final DeviceController deviceController) {
        if (!enabled) {
            return;
        }
        try (PssHibernateThreadContext ctxt = logic.getOuterContext(false)) {
            LOG.info("Starting Stop Stream Notification Sending");
            AtomicBoolean sentHttp = new AtomicBoolean(false);
            String deviceDescription = describeDevice(deviceController);
            String systemName = createSystemName();
            NotificationMessage message = new NotificationMessage();
            message.setSubject(String.format("%s : %s has stopped streaming", systemName, deviceDescription));
            SendHttp.builder(NotificationEventType.STREAM_STOP)
                    .withSentHttp(sentHttp)
                    .withDeviceController(deviceController)
                    .withSubject(message.getSubject())
                    .withCurrentGeoLocation(deviceController.getCurrentGeoFix())
                    .buildAndSendWith(this::sendHttp);

            StreamingState streamingState = logic.streamingLogic().getStreamingState(deviceController);
            // Mirrors the start path: the stop time is stamped only if the device is no longer
            // streaming when the task runs.
            if (!streamingState.streaming) {
                streamingState.stoppedNotificationSent = DateUtil.currentTimeMillis();
            }

            // Only HTTP was used, so the email and SMS arguments are null and their warnings are
            // left as they are.
            checkAndClearSystemWarning(null, null, sentHttp);
            ctxt.commit();
        } catch (Throwable ex) {
            LOG.error(ex, "Error occurred in stream stop notification execute.");
        }
    }

    /**
     * Recipients are users holding a role with the login-any permission. Example: username "u1"
     * with display name "Desk 4" gives the HTTP content "User u1 (Desk 4) has logged in for the
     * first time on <system name>."; an empty display name leaves out the bracketed part.
     */
    public void sendFirstLoginNotification(final PssUserOrGroup pssUser) {
        if (enabled) {
            notificationsExecutor.execute(() -> {
                try (PssHibernateThreadContext ctxt = logic.getOuterContext(false)) {
                    List<List<Long>> loginPermissions = logic.roleLogic().findRoleIdsWithPermissions(PssPermission.NOTIFICATION_RECEIVE_LOGIN_ANY);
                    List<PssUserOrGroup> recipients = ctxt.db.pssUsers.findAllUsersForNotifications(null, null, loginPermissions, null);
                    String displayname = "";
                    if (StringUtil.isNotEmpty(pssUser.getDisplayName())) {
                        displayname = String.format(" (%s)", pssUser.getDisplayName());
                    }
                    AtomicBoolean serverErrorClearedEmail = new AtomicBoolean(false),
                            serverErrorClearedSms = new AtomicBoolean(false),
                            serverErrorClearedHttp = new AtomicBoolean(false);

                    for (PssUserOrGroup recipient : recipients) {
                        AuditUser recipientAuditUser = ctxt.db.auditUsers.findOrCreate(recipient, null);
                        // The template data is the user who logged in, not the recipient; the
                        // recipient's email is only used to render the template.
                        NotificationMessage message = logic.selfServiceLogic().getNotificationMessage(SelfServiceLogic.TemplateType.FIRST_LOGIN, recipient.getEmail(), pssUser, null, null);
                        sendEmail(message, recipient, recipientAuditUser, serverErrorClearedEmail, NotificationEventType.FIRST_LOG_IN, false);
                        sendSms(message, recipient, recipientAuditUser, serverErrorClearedSms, NotificationEventType.FIRST_LOG_IN, false);
                    }

                    NotificationMessage message = new NotificationMessage();
                    String systemName = createSystemName();
                    message.setContent(String.format("User %s%s has logged in for the first time on %s.", pssUser.getUsername(), displayname, systemName));
                    message.setSubject(String.format("%s : User first log in", systemName));

                    // Passing the user lets sendHttp fill the operator value with that user's
                    // username, since no device is involved.
                    SendHttp.builder(NotificationEventType.FIRST_LOG_IN)
                            .withSentHttp(serverErrorClearedHttp)
                            .withUser(pssUser)
                            .withMessage(message)
                            .buildAndSendWith(this::sendHttp);

                    checkAndClearSystemWarning(serverErrorClearedEmail, serverErrorClearedSms, serverErrorClearedHttp);

                    ctxt.commit();
                } catch (Throwable ex) {
                    LOG.error(ex, "Error occured in stream start notification execute.");
                }
            });
        }
    }

    /**
     * Sends to the typed address rather than the stored one: a copy of the user gets the new
     * email, and the skip flag bypasses the user's email preference. The audit entry still names
     * the original user.
     */
    public void sendNotificationTestEmail(final String email, final PssUserOrGroup user) {
        if (enabled) {
            notificationsExecutor.execute(() -> {

                try (PssHibernateThreadContext ctxt = logic.getOuterContext(false)) {
                    NotificationMessage message = new NotificationMessage();
                    message.setContent("This is a Notification test email");
                    message.setSubject("Test Notification Email");

                    AtomicBoolean serverErrorClearedEmail = new AtomicBoolean(false);

                    AuditUser recipientAuditUser = ctxt.db.auditUsers.findOrCreate(user, null);

                    PssUserOrGroup tmp = new PssUserOrGroup(user);
                    tmp.setEmail(email);
                    sendEmail(message, tmp, recipientAuditUser, serverErrorClearedEmail, NotificationEventType.TEST, true);

                    // Only the email flag is passed, so a successful test clears just the email
                    // server-error warning.
                    checkAndClearSystemWarning(serverErrorClearedEmail, null, null);

                    ctxt.commit();
                } catch (Exception ex) {
                    LOG.error(ex, "Error occured in test email notification execute.");
                }
            });
        }
    }

    /**
     * Same pattern as the email test, but the copy gets the typed mobile number and the message
     * has content only, with no subject.
     */
    public void sendNotificationTestMobile(final String mobile, final PssUserOrGroup user) {
        if (enabled) {
            notificationsExecutor.execute(() -> {

                try (PssHibernateThreadContext ctxt = logic.getOuterContext(false)) {
                    NotificationMessage message = new NotificationMessage();
                    message.setContent("This is a test notification SMS");

                    AtomicBoolean serverErrorClearedMobile = new AtomicBoolean(false);

                    AuditUser recipientAuditUser = ctxt.db.auditUsers.findOrCreate(user, null);

                    PssUserOrGroup tmp = new PssUserOrGroup(user);
                    tmp.setMobile(mobile);
                    sendSms(message, tmp, recipientAuditUser, serverErrorClearedMobile, NotificationEventType.TEST, true);

                    checkAndClearSystemWarning(null, serverErrorClearedMobile, null);

                    ctxt.commit();
                } catch (Exception ex) {
                    LOG.error(ex, "Error occured in test SMS notification execute.");
                }
            });
        }
    }

    /**
     * The content argument is used only for the HTTP notification; email and SMS recipients get
     * the STORAGE_WARNING template rendered with no data arguments.
     */
    public void fileStorageNearlyFullNotification(final String content) {
        if (enabled) {
            notificationsExecutor.execute(() -> {
                try (PssHibernateThreadContext ctxt = logic.getOuterContext(false)) {
                    final List<List<Long>> receiveNotificationPermissions = logic.roleLogic()
                            .findRoleIdsWithPermissions(PssPermission.NOTIFICATION_FILESPACE_THRESHOLD);
                    final List<PssUserOrGroup> recipients = ctxt.db.pssUsers
                            .findAllUsersForNotifications(null, null, receiveNotificationPermissions, null);

                    AtomicBoolean serverErrorClearedEmail = new AtomicBoolean(false);
                    AtomicBoolean serverErrorClearedSms = new AtomicBoolean(false);
                    AtomicBoolean serverErrorClearedHttp = new AtomicBoolean(false);

                    for (PssUserOrGroup recipient : recipients) {
                        NotificationMessage message = logic.selfServiceLogic().getNotificationMessage(SelfServiceLogic.TemplateType.STORAGE_WARNING, recipient.getEmail(), null, null, null);

                        AuditUser recipientAuditUser = ctxt.db.auditUsers.findOrCreate(recipient, null);

                        sendEmail(message, recipient, recipientAuditUser, serverErrorClearedEmail, NotificationEventType.STORAGE_FULL, false);
                        sendSms(message, recipient, recipientAuditUser, serverErrorClearedSms, NotificationEventType.STORAGE_FULL, false);
                    }

                    NotificationMessage message = new NotificationMessage();
                    message.setContent(content);
                    message.setSubject(String.format("%s : Storage threshold exceeded", createSystemName()));

                    SendHttp.builder(NotificationEventType.STORAGE_FULL)
                            .withSentHttp(serverErrorClearedHttp)
                            .withMessage(message)
                            .buildAndSendWith(this::sendHttp);

                    checkAndClearSystemWarning(serverErrorClearedEmail, serverErrorClearedSms, serverErrorClearedHttp);

                    ctxt.commit();
                } catch (Throwable ex) {
                    LOG.error(ex, "Error occurred in storage full notification execute.");
                }
            });
        }
    }

    /**
     * The whole method holds emailUpdateLock, so the email service cannot be replaced mid-send.
     * Nothing happens while email is disabled. A recipient who has turned off email notifications
     * gets an audit entry with their display name instead of a message, unless the skip flag from
     * the test path overrides the preference.
     */
    private void sendEmail(NotificationMessage message, PssUserOrGroup recipient, AuditUser recipientAuditUser,
            AtomicBoolean serverErrorCleared, NotificationEventType NotificationEventType, boolean skipNotificationRequired) {
        synchronized (emailUpdateLock) {
            if (emailEnabled) {
                if (!skipNotificationRequired && !recipient.isEmailNotification()) {
                    logic.auditLogic().logAudit(
                            AuditEntryBuilder.createWithSystemSession().withAffectedUserOrGroup(recipientAuditUser),
                            AuditTemplateType.NOTIFICATION_FAILED_EMAIL_SRV_UNAVAILABLE,
                            recipient.getDisplayName());
                } else {
                    // Mutates the shared message; callers that also send SMS rely on sendSms
                    // overwriting this address.
                    message.setTo(recipient.getEmail());
                    try {
                        emailService.send(message);
                        logic.auditLogic().logAudit(
                                AuditEntryBuilder.createWithSystemSession().withAffectedUserOrGroup(recipientAuditUser),
                                AuditTemplateType.NOTIFICATION_SENT_EMAIL, NotificationEventType, recipient.getUsername(),
                                recipient.getEmail());
                        serverErrorCleared.set(true);
                    } catch (NotificationException ex) {
                        LOG.error(ex, "Error sending %s notification by email: User %s, Email %s", NotificationEventType, recipient.getUsername(),
                                recipient.getEmail());
                        logic.auditLogic().logAudit(
                                AuditEntryBuilder.createWithSystemSession().withAffectedUserOrGroup(recipientAuditUser),
                                AuditTemplateType.NOTIFICATION_FAILED_EMAIL, NotificationEventType, recipient.getUsername(),
                                recipient.getEmail());
                        // Only server errors raise the warning and reset the flag; any other
                        // failure cause is audited but leaves the flag unchanged.
                        if (ex.failureCause == NotificationException.NotificationFailureCause.SERVER_ERROR) {
                            raiseSystemWarning(Warning.WarningCode.NOTIFICATION_SERVER_ERROR, EMAIL_SERVICE,
                                    UiBundle.Key.NotificationWarningEmailNotifyTitle,
                                    ex.getMessage());
                            serverErrorCleared.set(false);
                        }
                    }
                }
            }
        }
    }

    /**
     * Same decision path as sendEmail but without emailUpdateLock. The opted-out audit entry
     * records the mobile number, and a send failure is audited without a log line.
     */
    private void sendSms(NotificationMessage message, PssUserOrGroup recipient, AuditUser recipientAuditUser,
            AtomicBoolean serverErrorCleared, NotificationEventType NotificationEventType, boolean skipNotificationRequired) {
        if (smsEnabled) {
            if (!skipNotificationRequired && !recipient.isMobileNotification()) {
                logic.auditLogic().logAudit(
                        AuditEntryBuilder.createWithSystemSession().withAffectedUserOrGroup(recipientAuditUser),
                        AuditTemplateType.NOTIFICATION_FAILED_SMS_SRV_UNAVAILABLE, recipient.getMobile());
            } else {
                message.setTo(recipient.getMobile());
                try {
                    smsService.send(message);
                    logic.auditLogic().logAudit(
                            AuditEntryBuilder.createWithSystemSession().withAffectedUserOrGroup(recipientAuditUser),
                            AuditTemplateType.NOTIFICATION_SENT_SMS, NotificationEventType, recipient.getUsername(), recipient.getMobile());
                    serverErrorCleared.set(true);
                } catch (NotificationException ex) {
                    logic.auditLogic().logAudit(
                            AuditEntryBuilder.createWithSystemSession().withAffectedUserOrGroup(recipientAuditUser),
                            AuditTemplateType.NOTIFICATION_FAILED_SMS, NotificationEventType, recipient.getUsername(), recipient.getMobile());
                    if (ex.failureCause == NotificationException.NotificationFailureCause.SERVER_ERROR) {
                        raiseSystemWarning(Warning.WarningCode.NOTIFICATION_SERVER_ERROR, SMS_SERVICE,
                                UiBundle.Key.NotificationWarningSmsNotifyTitle,
                                ex.getMessage());
                        serverErrorCleared.set(false);
                    }
                }
            }
        }
    }

    /**
     * Nothing is sent unless HTTP is enabled and the service has receivers configured for this
     * event; in that case sentHttp stays false. device, operator, stream and encodedStreamUrl
     * default to empty so templates always find those keys, while external_id, location and
     * location_url are set only when there is data for them.
     */
    private void sendHttp(SendHttp args) {
        if (httpEnabled) {
            if (httpService.hasReceiversForEvent(args.event())) {
                NotificationMessage notificationMessage = new NotificationMessage();
                notificationMessage.setEvent(args.event());
                notificationMessage.setTemplateValue("event", args.event().getName());
                notificationMessage.setTemplateValue("now", DateUtil.getNow());
                notificationMessage.setTemplateValue("device", "");
                notificationMessage.setTemplateValue("operator", "");
                notificationMessage.setTemplateValue("stream", "");
                notificationMessage.setTemplateValue("encodedStreamUrl", "");
                notificationMessage.setTemplateValue("message", args.message());
                notificationMessage.setTemplateValue("subject", args.subject());

                // A device controller takes precedence; the user branch applies only when no
                // controller was given, as on the first-login path.
                if (args.deviceController().isPresent()) {
                    DeviceController dc = args.deviceController().get();
                    notificationMessage.setTemplateValue("device", dc.getDid());
                    // The stream start path has already checked for an assigned operator, but the
                    // stop path has not, so without one the operator value stays empty.
                    PssUserOrGroup operator = dc.getAssignedOperator();
                    if (operator != null) {
                        notificationMessage.setTemplateValue("operator", operator.getUsername());
                    }
                    if (dc.getExternalId() != null) {
                        notificationMessage.setTemplateValue("external_id", dc.getExternalId());
                    }
                    // Stream start adds location, location URL and both stream URL forms; stream
                    // stop adds only the location; any other event with a device gets just device,
                    // operator and external id.
                    if (NotificationEventType.STREAM_START.equals(args.event())) {
                        notificationMessage.setTemplateValue("location", args.currentGeoLocation());
                        notificationMessage.setTemplateValue("location_url", args.locationUrl());
                        notificationMessage.setTemplateValue("stream", args.streamUrl());
                        // encodedStreamUrl carries the stream URL passed through
                        // StringUtil.urlEncodeSpace, next to the unchanged value in stream.
                        notificationMessage.setTemplateValue("encodedStreamUrl", StringUtil.urlEncodeSpace(args.streamUrl()));
                    } else if (NotificationEventType.STREAM_STOP.equals(args.event())) {
                        notificationMessage.setTemplateValue("location", args.currentGeoLocation());
                    }
                } else if (args.user().isPresent()) {
                    notificationMessage.setTemplateValue("operator", args.user().get().getUsername());
                }

                sendNotificationMessage(args, notificationMessage);
            }
        }
    }

    /**
     * Success sets the caller's flag. A failure is audited as a system entry with no affected
     * user, since an HTTP notification has no single recipient; only a server error raises the
     * HTTP warning and resets the flag.
     */
    private void sendNotificationMessage(SendHttp args, NotificationMessage notificationMessage) {
        try {
            httpService.send(notificationMessage);
            args.sentHttp().set(true);
        } catch (NotificationException ex) {
            logic.auditLogic().logAudit(
                    AuditEntryBuilder.createWithSystemSession(),
                    AuditTemplateType.NOTIFICATION_FAILED_HTTP, args.event());
            if (ex.failureCause == NotificationException.NotificationFailureCause.SERVER_ERROR) {
                raiseSystemWarning(Warning.WarningCode.NOTIFICATION_SERVER_ERROR, HTTP_SERVICE,
                        UiBundle.Key.NotificationWarningHttpNotifyTitle,
                        ex.getMessage());
                args.sentHttp().set(false);
            }
        }
    }

    /**
     * Builds a separate service from the given properties, so the live service and the channel
     * flags are untouched. The result of initialise is not consulted; send is attempted either
     * way, its exceptions reach the caller, and the audit entry is written only after a successful
     * send. The finally block shuts the temporary service down on every path.
     */
    public void testEmailProperties(EmailProperties emailProperties, String to)
            throws NotificationException, ScrambleKeyMissingException, KeyInvalidException {
        EmailMessageService testEmailService = emailServiceProvider.createEmailService(emailProperties);
        try {
            testEmailService.initialise();
            NotificationMessage message = new NotificationMessage(
                    "This is a email properties test from " + Brand.getManagerName(),
                    "Email properties test", to);
            testEmailService.send(message);
            logic.auditLogic().logAudit(AuditEntryBuilder.createWithSystemSession().withAffectedUserOrGroup(AuditUser.SYSTEM_USER),
                    AuditTemplateType.NOTIFICATION_SENT_EMAIL_TEST, NotificationEventType.TEST, to);
        } finally {
            testEmailService.shutdown();
        }
    }

    /**
     * Prefers the assigned operator's string form; with no operator the device display id is used,
     * as on the stop path.
     */
    private String describeDevice(DeviceController deviceController) {
        if (deviceController.getAssignedOperator() != null) {
            return "" + deviceController.getAssignedOperator();
        }
        return deviceController.getDisplayId();
    }

    /**
     * Fallback order: configured notification system name, then the webserver listen host, then
     * the product name. Example: name empty and host "pss.local" gives "pss.local".
     */
    public String createSystemName() {
        if (!StringUtil.isEmpty(logic.getInitSettings().getNotificationSystemName())) {
            return logic.getInitSettings().getNotificationSystemName();
        }
        if (!StringUtil.isEmpty(logic.getInitSettings().getWebserverListenHost())) {
            return logic.getInitSettings().getWebserverListenHost();
        }
        return Brand.getProductName();
    }

    /**
     * A null flag means that channel took no part in the task, so its warning is left alone.
     */
    private void checkAndClearSystemWarning(AtomicBoolean sentEmail, AtomicBoolean sentSms, AtomicBoolean sentHttp) {
        if (sentEmail != null && sentEmail.get()) {
            clearSystemWarning(Warning.WarningCode.NOTIFICATION_SERVER_ERROR, EMAIL_SERVICE);
        }
        if (sentSms != null && sentSms.get()) {
            clearSystemWarning(Warning.WarningCode.NOTIFICATION_SERVER_ERROR, SMS_SERVICE);
        }
        if (sentHttp != null && sentHttp.get()) {
            clearSystemWarning(Warning.WarningCode.NOTIFICATION_SERVER_ERROR, HTTP_SERVICE);
        }
    }

    /**
     * Logs the resolved title for the server log, then hands the warning to logic keyed by code
     * and service name.
     */
    protected void raiseSystemWarning(Warning.WarningCode warningCode, String serviceName,
                                      UiBundle.Key title, String description) {
        LOG.error("raiseSystemWarning: %s, %s, %s, %s", warningCode, serviceName,
                logic.getServerBundle().formatString(title), description);
        NotificationWarning failure = new NotificationWarning(warningCode, serviceName, title, description);
        logic.addWarning(failure);
    }

    /**
     * The warning is built with only the code and service name filled, the same pair used when it
     * was raised; title and description are null.
     */
    protected void clearSystemWarning(Warning.WarningCode warningCode, String serviceName) {
        NotificationWarning failure = new NotificationWarning(warningCode, serviceName, null, null);
        logic.clearWarning(failure);
    }

    /**
     * Reading under the lock returns either the old or the replaced service. The result can be
     * non-null while email is disabled, or null after a failed setup.
     */
    public MessageService getEmailService() {
        synchronized (emailUpdateLock) {
            return emailService;
        }
    }

    /**
     * getOrCreate may create the stats row, so the commit is needed before the caller uses it.
     */
    public PssUserStats initialiseUserStats(PssUserOrGroup user) {
        try (PssHibernateThreadContext ctxt = getContext()) {
            PssUserStats stats = ctxt.db.pssUserStats.getOrCreate(user);
            ctxt.commit();
            return stats;
        }
    }

    /**
     * A null stats object returns an empty list without opening a database context; otherwise a
     * read-only context is enough for the query.
     */
    public MultiList<Long, Long> getUserNotificationData(PssUserStats stats, NotificationType type, int maxResults) {
        if (stats == null) {
            // no stats for this user, so there is nothing to report
            return new MultiList<>();
        } else {
            try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
                return ctxt.db.pssUserStats.getUserNotificationData(stats, type, maxResults);
            }
        }
    }

    /**
     * Stamps the acknowledgement time for one notification type with the current time. A type
     * without a case below throws Error, so each new NotificationType needs its own case here. The
     * cleared event is attached with onCommit so listeners hear of it only once the commit
     * succeeds, and the user object gets the updated stats.
     */
    public void clearNotification(final PssUserOrGroup user, final NotificationType type) {
        // The log line prints the type with a null user; nothing is written.
        if (user == null) {
            LOG.info("Cannot clear notification %s for user %s", type, user);
            return;
        }

        try (PssHibernateThreadContext ctxt = getLogic().getContext()) {
            PssUserStats stats = ctxt.db.pssUserStats.getOrCreate(user);
            Date now = DateUtil.getNow();
            switch (type) {
                case SHARED_VIDEO:
                    stats.setLastVideoShareAckTime(now);
                    break;
                case OWNER_VIDEO_CHANGED:
                    stats.setLastVideoOwnerChangeTime(now);
                    break;
                case SHARED_INCIDENT:
                    stats.setLastIncidentShareAckTime(now);
                    break;
                case OWNER_INCIDENT_CHANGED:
                    stats.setLastIncidentOwnerChangeTime(now);
                    break;
                case RECORDED_VIDEO_DOWNLOADED:
                    stats.setLastVideoDownloadedAckTime(now);
                    break;
                case COMPLETED_EXPORTS:
                    stats.setLastExportAckTime(now);
                    break;
                case FAILED_EXPORTS:
                    stats.setLastExportErrorAckTime(now);
                    break;
                case COMPLETED_IMPORTS:
                    stats.setLastImportAckTime(now);
                    break;
                case REDACT_READY:
                    stats.setLastRedactionAckTime(now);
                    break;
                case COMPLETED_REDACTION:
                    stats.setLastRedactionChangeTime(now);
                    break;
                case ERROR_REDACTION:
                    stats.setLastRedactionErrorAckTime(now);
                    break;
                default:
                    throw new Error("Unknown notification type: " + type);
            }
            user.setStats(stats);
            ctxt.onCommit(() -> listeners.fireNotificationCleared(user, type));
            ctxt.commit();
        }
    }


    /**
     * Only scheduled reports qualify, and only when the factory returns a handler that marks the
     * report for notifications. This path checks that the executor exists and is running rather
     * than the enabled flag; sendEmail still checks emailEnabled for each recipient.
     */
    public void doReportCompleteNotificationIfRequired(ReportNotificationHandlerFactory handlerFactory,
            ReportJob reportJob) {
        if (!reportJob.isScheduled()) {
            return;
        }

        try {
            ReportNotificationHandler handler = handlerFactory.get(logic, reportJob);
            if ((handler != null) && handler.isReportForNotifications()
                    && notificationsExecutor != null && !notificationsExecutor.isShutdown()) {
                notificationsExecutor.execute(() -> triggerReportNotifications(handler));
            }
        } catch (ReportNotificationException ex) {
            LOG.error(ex, "Failure while processing a report for notifications");
        }
    }

    /**
     * Gathers recipients and template fields from the handler on the executor thread, then sends
     * email only to recipients with email notifications on and a non-empty address. A failure for
     * one recipient is logged and the loop moves on; the commit follows the whole loop.
     */
    private void triggerReportNotifications(ReportNotificationHandler reportHandler) {
        Map<PssUserOrGroup, ReportNotificationTemplateFields> notificationsToSend = reportHandler.getDataForNotifications();
        try (PssHibernateThreadContext ctxt = logic.getContext()) {
            for (Map.Entry<PssUserOrGroup, ReportNotificationTemplateFields> entry : notificationsToSend.entrySet()) {
                if (entry.getKey().isEmailNotification()) {
                    if (!StringUtil.isEmpty(entry.getKey().getEmail())) {
                        try {
                            sendReportEmailNotification(ctxt, entry.getKey(), entry.getKey().getEmail(), entry.getValue());
                        } catch (Throwable t) {
                            LOG.error(t, "Failed to send report email notification");
                        }
                    }
                }
            }
            ctxt.commit();
        }
    }

    /**
     * The fresh flag is discarded, so report sends never clear a warning, although a server error
     * still raises one. The REPORT template receives both the recipient and the report fields.
     */
    private void sendReportEmailNotification(PssHibernateThreadContext ctxt, PssUserOrGroup recipient,
            String email, ReportNotificationTemplateFields reportConfig) throws Throwable {

        NotificationMessage message = logic.selfServiceLogic().getNotificationMessage(SelfServiceLogic.TemplateType.REPORT,
                email, recipient, null, reportConfig);
        AuditUser recipientAuditUser = ctxt.db.auditUsers.findOrCreate(recipient, null);
        sendEmail(message, recipient, recipientAuditUser, new AtomicBoolean(false), NotificationEventType.REPORT, false);
    }

    /**
     * Each channel is set up only when the grid worker allows it and its service is still null:
     * never built, or cleared by a failed setup, so repeated calls retry failures without
     * rebuilding working services. A disabled email channel still has a service object and is not
     * rebuilt; email also registers the configuration listener so later setting changes reach this
     * worker.
     */
    public void initServicesForGrid() {
        LOG.info("Initialising notification services...");
        if (logic.gridLogic().isGridWorkerSmsNotificationsEnabled() && smsService == null) {
            initSmsService();
        }

        if (logic.gridLogic().isGridWorkerEmailNotificationsEnabled() && emailService == null) {
            initEmailService();
            initialiseConfigChangeListener();
        }

        if (logic.gridLogic().isGridWorkerHttpNotificationsEnabled() && httpService == null) {
            initHttpService();
        }
    }
}
