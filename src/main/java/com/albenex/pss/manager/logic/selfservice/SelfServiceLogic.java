package com.albenex.pss.manager.logic.selfservice;

import static com.albenex.pss.manager.logic.selfservice.SelfServiceLogic.TemplateType.*;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.Brand;
import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.auth.Credentials;
import com.albenex.pss.manager.clientserver.ConfigChangeInfo;
import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.logic.BaseLogic;
import com.albenex.pss.manager.logic.authentication.PssSubject;
import com.albenex.pss.manager.logic.notification.DeviceStreamInfo;
import com.albenex.pss.manager.logic.notification.EmailMessageService;
import com.albenex.pss.manager.logic.notification.MessageService;
import com.albenex.pss.manager.logic.notification.NotificationException;
import com.albenex.pss.manager.logic.notification.NotificationMessage;
import com.albenex.pss.manager.logic.notification.reports.ReportNotificationTemplateFields;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.EmailProperties;
import com.albenex.pss.manager.model.ExternalNotifications;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.TemporaryAccessUrl;
import com.albenex.pss.manager.model.filesystem.Filesystem;
import com.albenex.pss.manager.model.selfservice.SelfServiceEmailConfig;
import com.albenex.pss.manager.model.selfservice.SelfServiceProfile;
import com.albenex.pss.manager.model.selfservice.SelfServiceSettings;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.model.users.passwords.PasswordComplexity;
import com.albenex.pss.manager.webserver.api.dto.PasswordComplexityBaseAdto;
import com.albenex.pss.manager.model.users.passwords.PasswordValidationReport;
import com.albenex.pss.manager.util.TemplateUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.PasswordStorage;
import com.albenex.pss.util.StringUtil;

import freemarker.template.Template;

import java.io.IOException;
import java.io.StringWriter;
import java.net.URI;
import java.net.URL;
import java.text.DateFormat;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Business logic for handling self-service user registration and password reset.
 * <p>
 * See {@link Logic} for details on logic classes.
 * <p>
 */
public class SelfServiceLogic extends BaseLogic {
    private final Log LOG = Log.makeLog();

    private static final String SUFFIX_SUBJECT = "_subject";
    private static final String SUFFIX_CONTENT = "_content";

    private static final String DEVICE_NOT_DEFINED = "[device not defined]";

    private static final EnumSet<PssUserOrGroup.PssUserState> registeredSet = EnumSet.of(PssUserOrGroup.PssUserState.DISABLED,
            PssUserOrGroup.PssUserState.ENABLED);

    /* Templated fields. */
    public static final String COMPLETION_URL_FIELD = "${completionUrl}";

    private UiBundle.Accessor uiBundle;

    /* We cache data for speed. */
    private final List<ProfilePattern> profileCache;
    private final Map<String, Template> emailTemplates;
    private final EnumMap<TemplateType, SelfServiceEmailConfig> configsCache;

    /**
     * Email template types.
     */
    public enum TemplateType {
        WELCOME(COMPLETION_URL_FIELD),
        ALREADY_REGISTERED,
        PASSWORD_RESET(COMPLETION_URL_FIELD),
        FIRST_LOGIN,
        DEVICE_ESCALATION,
        DEVICE_RETURN_REMINDER,
        DEVICE_STREAMING,
        STORAGE_WARNING,
        REPORT;

        /*
         * The list of fields the admin must supply when creating templates.
         * This does not include dynamic fields like time and username.
         */
        public String[] requiredFields;

        TemplateType(String... requiredFields) {
            this.requiredFields = requiredFields;
        }
    }

    private final Object lock = new Object();
    private PssServerListener.ConfigChangeListener listener;

    /**
     * Combines the compiled pattern and the configuration.
     */
    static class ProfilePattern {
        public SelfServiceProfile profile;
        public Pattern pattern;

        public ProfilePattern(SelfServiceProfile profile, Pattern pattern) {
            this.profile = profile;
            this.pattern = pattern;
        }
    }

    /**
     * Initialise.
     */
    public SelfServiceLogic(Logic logic, PssServerListenerSet listeners) {
        super(logic, listeners);
        this.profileCache = new ArrayList<>();
        this.emailTemplates = new HashMap<>();
        this.configsCache = new EnumMap<>(TemplateType.class);

        this.uiBundle = getLogic().getServerBundle();

        // Config-change events rebuild the caches only when the self-service part changed. This
        // includes the change fired by updateProfiles after its commit.
        listener = changes -> {
            if (changes.selfServiceConfigChanged) {
                rebuildCaches();
            }
        };

        listeners.addServerListener(listener);
    }

    @Override
    public void shutdown() {
        listeners.removeServerListener(listener);
    }

    public void initialise() {
        rebuildCaches();
    }

    /** The password rules a self-service password must meet: the primary complexity settings. */
    public PasswordComplexityBaseAdto buildPasswordRules() {
        return new PasswordComplexityBaseAdto(getLogic().passwordComplexityLogic().readComplexityFromDb(false));
    }

    /**
     * Builds the internal caches. This can be called at startup or when the configuration has changed.
     */
    public void rebuildCaches() {
        synchronized (lock) {

            LOG.info("Rebuilding cache");

            // All three caches are cleared under the lock before reloading. A reader never sees a
            // half-rebuilt cache, but if loading fails, the caches stay partly or fully empty
            // until the next rebuild.
            profileCache.clear();
            emailTemplates.clear();
            configsCache.clear();

            try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {

                /* Profiles. We compile the pattern here because we want to be sure the pattern is valid. */
                for (SelfServiceProfile profile : ctxt.db.selfServiceProfiles.findAllByIndexOrder()) {
                    String patternText;
                    // A leading "/" marks the rest as a raw regular expression. Otherwise the
                    // address pattern is a literal domain with dots escaped, e.g. "example.com"
                    // becomes "example\.com", so it cannot match "exampleXcom".
                    if (profile.getAddressPattern().startsWith("/")) {
                        patternText = profile.getAddressPattern().substring(1);
                    } else {
                        patternText = profile.getAddressPattern().replace(".", "\\.");
                    }

                    try {
                        // Matching is case-insensitive and uses matches(), so the whole domain
                        // must fit the pattern. "example.com" does not match "mail.example.com".
                        Pattern pattern = Pattern.compile(patternText, Pattern.CASE_INSENSITIVE);
                        profileCache.add(new ProfilePattern(profile, pattern));
                    } catch (Exception e) {
                        LOG.error("Invalid pattern '%s' for profile", patternText);
                    }
                }
            }

            SelfServiceSettings settings = logic.getSettings().getSelfServiceSettings();

            try {
                /*
                 * External notification email settings.
                 */

                ExternalNotifications en = getLogic().settingsLogic().getSettings().getExternalNotifications();
                // A customised email is used only when it is both present and enabled. Otherwise
                // the built-in default config is used, so these types always have an entry.
                configsCache.put(FIRST_LOGIN,
                        (en.firstLoginEmail != null && en.firstLoginEnabled) ? en.firstLoginEmail : ExternalNotifications.DEFAULT_FIRST_LOGIN_CONFIG);
                configsCache.put(DEVICE_STREAMING,
                        (en.deviceStreamingEmail != null && en.deviceStreamingEnabled) ? en.deviceStreamingEmail : ExternalNotifications.DEFAULT_DEVICE_STREAM_CONFIG);
                configsCache.put(DEVICE_ESCALATION,
                        (en.deviceEscalationEmail != null && en.deviceEscalationEnabled) ? en.deviceEscalationEmail : ExternalNotifications.DEFAULT_DEVICE_ESCALATION_CONFIG);

                configsCache.put(DEVICE_RETURN_REMINDER,
                        (en.deviceReturnReminderEmail != null && en.deviceReturnReminderEnabled) ? en.deviceReturnReminderEmail : ExternalNotifications.DEFAULT_DEVICE_RETURN_REMINDER_CONFIG);

                configsCache.put(STORAGE_WARNING,
                        (en.storageWarningEmail != null && en.storageWarningEnabled) ? en.storageWarningEmail : ExternalNotifications.DEFAULT_STORAGE_WARNING_CONFIG);

                /* Always set. */
                configsCache.put(REPORT, EmailProperties.DEFAULT_REPORT_CONFIG);

                createTemplates(FIRST_LOGIN, DEVICE_STREAMING, DEVICE_ESCALATION, DEVICE_RETURN_REMINDER,
                        STORAGE_WARNING, REPORT);

                /*
                 * Self-Service email settings.
                 */

                if (settings != null) {
                    configsCache.put(WELCOME, settings.welcomeEmail);
                    configsCache.put(ALREADY_REGISTERED, settings.alreadyRegisteredEmail);
                    configsCache.put(PASSWORD_RESET, settings.passwordResetEmail);

                    createTemplates(WELCOME, ALREADY_REGISTERED, PASSWORD_RESET);
                }

            } catch (Exception e) {
                LOG.error(e, "Error building email templates");
            }
        }
    }

    /**
     * Returns current email settings for the specified template type.
     */
    SelfServiceEmailConfig getEmailConfig(TemplateType templateType) {
        SelfServiceEmailConfig config;
        synchronized (this.lock) {
            config = this.configsCache.get(templateType);
        }
        return config;
    }

    /**
     * Returns the self-service profile associated with the recipient email address. The permitted
     * registration address is the recipient email address of temporary access link.
     * <p>
     * @param accessUrl The URL to check.
     * <p>
     * @return The profile or null if none found.
     */
    public SelfServiceProfile getSelfServiceProfile(TemporaryAccessUrl accessUrl) {
        // Invited links may match any profile; uninvited ones only match profiles enabled for
        // self-service.
        return getSelfServiceProfileForAddress(accessUrl.getRecipientEmail(), !accessUrl.getInvited());
    }

    /**
     * Returns the self-service profile associated with the email address (i.e. form of user@domain.com).
     * <p>
     * @param address           The email address to check.
     * @param selfServiceOnly   If true, only consider profiles that have self-service turned on.
     * <p>
     * @return The profile or null if none found.
     */
    public SelfServiceProfile getSelfServiceProfileForAddress(String address, boolean selfServiceOnly) {
        synchronized (this.lock) {
            String domain;
            // A null or malformed address is caught here and gives null rather than an exception,
            // the same result as "no profile matched".
            try {
                if (!EmailMessageService.validateEmailAddress(address)) {
                    // Invalid email address format.
                    throw new IllegalArgumentException("Invalid email address format : " + address);
                }

                /* Capture the server part of the email address. */
                int index = address.indexOf('@');
                domain = address.substring(index + 1);

            } catch (Exception e) {
                LOG.info(e.getMessage());
                return null;
            }

            // Profiles are tried in the cached index order and the first match wins, so an earlier
            // broad pattern hides later, more specific ones.
            for (ProfilePattern profilePattern : getProfileCache()) {
                if (selfServiceOnly && !profilePattern.profile.isEnabledForSelfService()) {
                    continue;
                }

                Matcher matcher = profilePattern.pattern.matcher(domain);
                if (matcher.matches()) {
                    return profilePattern.profile;
                }
            }

            return null;
        }
    }

    /**
     * Returns the internal profile cache.
     */
    List<ProfilePattern> getProfileCache() {
        return profileCache;
    }

    /**
     * Verifies the data based on the email domain and given parameters and sets up the user.
     * <p>
     * @param accessUrl     The temporary access URL involved in the creation. It must exist at this point.
     * @param defaultGroup  The PSS user group that the new user should automatically join.
     * @param password      The password for the new user. It must be valid.
     * @param auditSession  The audit session.
     * <p>
     * @return true If successful, false if URL type not correct.
     * @throws InvalidPasswordException If the password is not valid for the user.
     * @throws java.lang.IllegalStateException If the verification fails.
     */
    public boolean verifyAndCreateUser(TemporaryAccessUrl accessUrl, PssUserOrGroup defaultGroup, String password,
            AuditSession auditSession, UiBundle.Accessor clientBundle) throws InvalidPasswordException {

        // Returns false without side effects for a null URL or a URL of another type. Exceptions
        // are only thrown once the URL is a create-user link.
        if (accessUrl != null && accessUrl.getType() == TemporaryAccessUrl.AccessUrlType.CREATE_USER) {
            try {
                /* Existing users should always be deleted, so no existing user with this address. */
                PssUserOrGroup user = getLogic().userAndGroupLogic().findPssUser(accessUrl.getRecipientEmail(), true);
                // A user record in the DELETED state is allowed here and is reused below; any
                // other state blocks registration.
                if (user != null && user.getState() != PssUserOrGroup.PssUserState.DELETED) {
                    throw new IllegalStateException("Attempt to register existing user : " + accessUrl.getRecipientEmail());
                }

                List<PssUserOrGroup> users = getLogic().userAndGroupLogic().findPssUsersByEmail(accessUrl.getRecipientEmail(), true);
                // Registration is also refused when another account, found by email rather than
                // username, is DISABLED or ENABLED.
                users.stream()
                        .filter(u -> registeredSet.contains(u.getState()))
                        .sorted()
                        .findFirst()
                        .ifPresent(u -> {
                            throw new IllegalStateException("Attempt to register existing email address : " + accessUrl.getRecipientEmail());
                        });

                /* Create the new user. */
                Credentials credentials = Credentials.forAppUser(accessUrl.getRecipientEmail(), password.toCharArray());
                PssUserOrGroup newUser = PssUserOrGroup.user(credentials, null);

                // Copying the id and version makes the save overwrite the deleted record instead
                // of inserting a second user with the same username.
                if (user != null) {
                    /* Deleted user with this address - keep the id and version. */
                    newUser.setId(user.getId());
                    newUser.setVersion(user.getVersion());
                }
                user = newUser;

                user.setUserGroups(Collections.singleton(defaultGroup));
                user.setEmail(accessUrl.getRecipientEmail());
                user.setTemporaryPassword(false);

                PssSubject subject = getLogic().userAndGroupLogic().getSubject(defaultGroup);
                PasswordComplexity complexity = getLogic().passwordComplexityLogic().getPasswordComplexity(subject);
                // Complexity is checked against the default group's rules before anything is
                // saved. A failure leaves the access URL in place so it can be used again.
                PasswordValidationReport report = complexity.validate(user, null, password.toCharArray(), true, clientBundle);
                if (!report.isSuccessful()) {
                    throw new InvalidPasswordException(report.getErrorMessage());
                }

                logic.userAndGroupLogic().updatePssUserOrGroup(user, auditSession); // This will re-use the id.
                // The link is deleted only after the user is saved, so a failed save leaves the
                // link usable.
                deleteTemporaryAccessUrl(accessUrl);
                logic.auditLogic().logAudit(new AuditEntryBuilder().withAuditSession(auditSession),
                        AuditTemplateType.PSS_USER_SELF_SERVICE_USER_CREATED, user.getUsername());

                return true;
            } catch (Throwable e) {
                LOG.info("Error creating new user : " + e.getMessage());
                throw e;
            }
        }
        return false;
    }

    /**
     * Handles a user resetting their password.
     * <p>
     * @param accessUrl     The temporary access URL involved in the reset. It must exist at this point.
     * @param user          The temporary user.
     * @param password      The password for the new user. It must be valid.
     * @param auditSession  The audit session.
     * <p>
     * @return true If successful, false if URL type not correct or user not appropriate.
     * @throws InvalidPasswordException If the password is not valid for the user.
     * @throws java.lang.IllegalStateException If the verification fails.
     */
    public boolean userPasswordReset(TemporaryAccessUrl accessUrl, PssUserOrGroup user, String password,
            AuditSession auditSession, UiBundle.Accessor clientBundle) throws InvalidPasswordException {

        if (accessUrl != null && accessUrl.getType() == TemporaryAccessUrl.AccessUrlType.PASSWORD_RESET && user != null) {
            try {
                // The user is reloaded by id so the state check uses stored data rather than the
                // caller's copy.
                user = getLogic().userAndGroupLogic().getPssUser(user.getId());
                if (user == null || user.getState() != PssUserOrGroup.PssUserState.ENABLED) {
                    throw new IllegalStateException("Attempt to reset password of not enabled user");
                }

                Credentials credentials = Credentials.forAppUser(user.getUsername(), password.toCharArray());
                PasswordValidationReport report = getLogic().validatePasswordForCredentials(credentials, true, clientBundle);
                if (!report.isSuccessful()) {
                    throw new InvalidPasswordException(report.getErrorMessage());
                }

                LOG.info("Resetting password for %s", user.getUsername());
                // The link is deleted only after the password change, so a failed change leaves it
                // usable.
                logic.userAndGroupLogic().changePssUserPassword(user, PasswordStorage.createPasswordHash(credentials), false, auditSession);
                deleteTemporaryAccessUrl(accessUrl);
                logic.auditLogic().logAudit(new AuditEntryBuilder().withAuditSession(auditSession),
                        AuditTemplateType.PSS_USER_SELF_SERVICE_PASSWORD_RESET, user.getUsername());

                return true;

            } catch (Throwable e) {
                LOG.info("Error applying new password : " + e.getMessage());
                throw e;
            }
        }

        return false;
    }

    /**
     * Removes the temporary access URL from the database.
     * <p>
     * @param accessUrl The temporary access URL to remove.
     */
    void deleteTemporaryAccessUrl(TemporaryAccessUrl accessUrl) {
        try (PssHibernateThreadContext ctxt = logic.getContext()) {
            // Remove the token
            ctxt.db.temporaryAccessUrls.delete(accessUrl);
            ctxt.commit();
        }
    }

    /**
     * Updates the profiles for this server, updating new, existing and deleted profiles appropriately.
     * <p>
     * @param newProfiles The updated profiles.
     */
    public void updateProfiles(List<SelfServiceProfile> newProfiles) {
        synchronized (this.lock) {
            try (PssHibernateThreadContext ctxt = logic.getContext()) {

                /* Sort out deletions, creations and updates. */
                List<SelfServiceProfile> currentProfiles = ctxt.db.selfServiceProfiles.findAll();

                /* The deleted ones. */
                Set<SelfServiceProfile> removedProfiles = new HashSet<>(currentProfiles);
                // Set differences rely on SelfServiceProfile equality. Profiles that are equal by
                // that test count as the same profile even if their fields differ.
                removedProfiles.removeAll(newProfiles);

                /* The added ones. */
                Set<SelfServiceProfile> createdProfiles = new HashSet<>(newProfiles);
                createdProfiles.removeAll(currentProfiles);

                /* The updated ones. Only update when absolutely necessary. */
                Set<SelfServiceProfile> updatedProfiles = new HashSet<>(currentProfiles);
                updatedProfiles.removeAll(removedProfiles);
                // AtomicInteger is a mutable counter that the lambdas can change, since they
                // cannot assign to a captured local.
                AtomicInteger updateCount = new AtomicInteger(0);
                // An updated profile is the stored instance equal to the incoming one. It is
                // modified in place and persisted with this context's commit.
                newProfiles.forEach((newProfile) -> {
                    updatedProfiles.stream()
                            .filter(p -> p.equals(newProfile))
                            .findFirst()
                            .ifPresent(profile -> updateProfile(updateCount, newProfile, profile));
                });

                /* Now apply. */
                removedProfiles.forEach(ctxt.db.selfServiceProfiles::delete);
                createdProfiles.forEach(ctxt.db.selfServiceProfiles::save);

                /* Update listeners on commit if changes. */
                ctxt.onCommit(() -> {
                    if (!removedProfiles.isEmpty() || !createdProfiles.isEmpty() || updateCount.get() != 0) {
                        LOG.info("Self Service Profiles updated : Removed %d. Created %d. Updated %d",
                                removedProfiles.size(), createdProfiles.size(), updateCount.get());
                        ConfigChangeInfo changes = new ConfigChangeInfo();
                        changes.selfServiceConfigChanged = true;
                        getLogic().fireConfigurationChanged(changes);
                    }
                });

                ctxt.commit();
            }
        }
    }

    /**
     * Updates the profile and updates the count of updated profiles.
     * <p>
     * The count is passed by reference.
     */
    void updateProfile(AtomicInteger updateCount, SelfServiceProfile newProfile, SelfServiceProfile profile) {
        if (profile.update(newProfile)) {
            updateCount.incrementAndGet();
        }
    }

    /**
     * Sends the registration/password reset email to the given user.
     * <p>
     * @param profile       The self-service profile for this user. If non-null, this is for registration, null means password reset.
     * @param user          A user or null. If non-null, the UserName and DisplayName settings are used.
     *                      Used only for password reset - it is null for registrations.
     * @param emailAddress  The email address to send to.
     */
    public void sendEmail(SelfServiceProfile profile, PssUserOrGroup user, String emailAddress) {
        try {
            MessageService emailService = getEmailService();

            /* Create the temporary access URL. */
            TemporaryAccessUrl temporaryAccessUrl = createTemporaryAccessUrl(profile, user, emailAddress);
            LOG.info("Sending %s email for %s",
                    (profile != null ? "registration" : "password reset"), emailAddress);

            /* Build the email */
            NotificationMessage message = createNotificationMessage((profile != null) ? WELCOME : PASSWORD_RESET,
                    emailAddress, getCompletionUrlForEmail(temporaryAccessUrl), user);

            /* Send to the server to process. */
            emailService.send(message);
        } catch (Throwable e) {
            LOG.error(e, "There was an error sending an email to %s", emailAddress);
        }
    }

    /**
     * Sends the already registered message to the given email address.
     */
    public void sendAlreadyRegisteredEmail(String emailAddress) {
        try {
            LOG.info("Sending already-registered email for %s", emailAddress);

            getEmailService().send(createNotificationMessage(ALREADY_REGISTERED, emailAddress, null, null));

        } catch (Throwable e) {
            LOG.error(e, "There was an error sending an email to %s", emailAddress);
        }
    }

    /**
     * Returns the URL that the recipient should open in order to update their password.
     * <p>
     * @param temporaryAccessUrl The access URL data.
     * <p>
     * @return The complete URL such as 'https://server.com/access/url'.
     */
    String getCompletionUrlForEmail(TemporaryAccessUrl temporaryAccessUrl) {
        return getLogic().getWebServerController().getServerUri("/access/" + temporaryAccessUrl.getUrlPath());
    }

    /**
     * Returns the email service.
     * <p>
     * @return the service
     * @throws NotificationException if the email service is offline.
     */
    MessageService getEmailService() throws NotificationException {
        /* Get the email service. */
        MessageService emailService = logic.notificationLogic().getEmailService();
        if (emailService == null) {
            LOG.error("The email service is offline");
            throw new NotificationException("Email service is offline",
                    NotificationException.NotificationFailureCause.SERVER_ERROR);
        }

        return emailService;
    }

    /**
     * Creates a notification message based on the template type and the user's credentials.
     * <p>
     * @param emailAddress  The email address to send to.
     * @param completionUrl The URL the user should go to to complete verification.
     * @param user          The user that the notification is for (may be null); used primarily for context content.
     * <p>
     * @return The notification ready to send.
     * @throws Throwable An error occurred building the message.
     */
    NotificationMessage createNotificationMessage(TemplateType templateType, String emailAddress, String completionUrl,
            PssUserOrGroup user) throws Throwable {
        return createNotificationMessage(templateType, emailAddress, completionUrl, user, null, null);
    }

    /**
     * Creates a notification message based on the template type and the user's credentials.
     * <p>
     * @param emailAddress  The email address to send to.
     * @param completionUrl The URL the user should go to to complete verification.
     * @param user          The user that the notification is for (may be null); used primarily for context content.
     * <p>
     * @return The notification ready to send.
     * @throws Throwable An error occurred building the message.
     */
    NotificationMessage createNotificationMessage(TemplateType templateType, String emailAddress, String completionUrl,
            PssUserOrGroup user, DeviceStreamInfo deviceStreamInfo, ReportNotificationTemplateFields reportConfig) throws Throwable {

        NotificationMessage message = new NotificationMessage();
        message.setTo(emailAddress);

        /* Build the context. */
        String username = emailAddress;
        if (user != null) {
            username = user.getUsername();
        }

        String displayName = "";
        if (user != null && StringUtil.isNotEmpty(user.getDisplayName())) {
            displayName = user.getDisplayName();
        }

        Map<String, Object> model = new HashMap<>();

        /* Site details. */
        model.put("siteName", Brand.getProductName());
        model.put("siteUrl", getLogic().getWebServerController().getServerUri("/"));

        /* Site Host - just the domain of siteUrl */
        URL url = URI.create(getLogic().getWebServerController().getServerUri("/")).toURL();
        model.put("siteHost", url.getHost());

        /* URLs. */
        model.put("completionUrl", completionUrl != null ? completionUrl : "[url not defined]");
        model.put("loginUrl", getLogic().getWebServerController().getServerUri("/app/login"));

        /* User details. */
        model.put("username", username != null ? username : "[username not defined]");

        /* Storage details, if available */
        if (getLogic().fileStorageLogic() != null
                && getLogic().fileStorageLogic().getWarningConfigurationLogic() != null
                && getLogic().fileStorageLogic().getWarningConfigurationLogic().getFsLevel() != null) {

            List<StorageWarning> storageWarnings = new ArrayList<>();

            /* Only localise when adding the warnings to the model. */
            getLogic().fileStorageLogic().getWarningConfigurationLogic().getFsLevel().forEach((category, level) ->
                    storageWarnings.add(new StorageWarning(getLocalisedFilespaceCategory(category), level)));

            model.put("storageWarnings", storageWarnings);
        }

        /* System name */
        model.put("system", getSystemName());

        /* Device identifier. */
        model.put("device", (deviceStreamInfo != null && deviceStreamInfo.device != null)
                ? deviceStreamInfo.device.getShortId() : DEVICE_NOT_DEFINED);

        /* Email settings. */
        model.put("displayName", displayName);

        /* Device-stream related details, if available. */
        model.put("streamUrl", (deviceStreamInfo != null && deviceStreamInfo.device != null)
                ? deviceStreamInfo.streamUrl : DEVICE_NOT_DEFINED);
        model.put("encodedStreamUrl", (deviceStreamInfo != null && deviceStreamInfo.device != null)
                ? StringUtil.urlEncodeSpace(deviceStreamInfo.streamUrl) : DEVICE_NOT_DEFINED);
        model.put("operatorOrDevice", (deviceStreamInfo != null && deviceStreamInfo.device != null)
                ? describeDevice(deviceStreamInfo.device) : DEVICE_NOT_DEFINED);
        // externalId has its own placeholder and needs both a device and an id.
        model.put("externalId", (deviceStreamInfo != null
                && deviceStreamInfo.device != null && deviceStreamInfo.externalId != null)
                        ? deviceStreamInfo.externalId : "[not defined]");
        model.put("systemName", getLogic().notificationLogic().createSystemName());

        /* Report-related fields */
        if (reportConfig != null) {
            model.put("reportType", reportConfig.reportType().toString());
            model.put("reportData", reportConfig.reportData());
        }

        /* Subject and content. */
        message.setSubject(renderTemplate(templateType.name() + SUFFIX_SUBJECT, model));
        message.setContent(renderTemplate(templateType.name() + SUFFIX_CONTENT, model));

        /* Send as HTML? */
        SelfServiceEmailConfig config = getEmailConfig(templateType);
        // The HTML flag is left at the message default when there is no config for this type.
        if (config != null) {
            message.setSendAsHtml(config.sendAsHtml);
        }

        return message;
    }

    /**
     * Return a string describing the device to the user and where they can get more info.
     * - assigned operator
     * OR
     * - display (user-friendly) id
     */
    public String describeDevice(Device device) {
        if (device.getAssignedOperator() != null) {
            // String concatenation avoids calling toString on the operator directly.
            return "" + device.getAssignedOperator();
        } else {
            return device.getDisplayId();
        }
    }

    /**
     * Returns the localised String for the specific filespace category
     * <p>
     * @param category The filespace category
     * <p>
     * @return The localised String object for that category
     */
    private String getLocalisedFilespaceCategory(Filesystem.FileSpaceCategory category) {
        /* No bundle - just return default */
        if (uiBundle == null) {
            return "[Category not found]";
        }

        /* Send template correct string based on category */
        switch (category) {
            case FOOTAGE:
                return uiBundle.getString(UiBundle.Key.EmailTemplateFootageCategory);
            case EXPORTS:
                return uiBundle.getString(UiBundle.Key.EmailTemplateExportsCategory);
            case BACKUPS:
                return uiBundle.getString(UiBundle.Key.EmailTemplateBackupsCategory);
            default:
                return "[Category not recognised]";
        }
    }

    /**
     * Returns the notification system name, else the public web host, or a placeholder if no settings are available.
     */
    private String getSystemName() {
        if (getLogic().getInitSettings() == null) {
            return "[System not recognised]";
        }
        String systemName = getLogic().getInitSettings().getNotificationSystemName();
        // An empty notification name falls back to the public web host.
        if (StringUtil.isEmpty(systemName)) {
            systemName = getLogic().settingsLogic().getSettings().serverWebPublicHostIfAny();
        }

        return systemName;
    }

    /**
     * Renders the named template into a string with fields from the model replaced.
     * <p>
     * @throws Throwable If there was an error processing the template.
     */
    String renderTemplate(String name, Map<String, Object> model) throws Throwable {
        // Only the lookup is locked. The template is processed outside the lock so slow rendering
        // doesn't block cache rebuilds.
        Template template = null;
        synchronized (lock) {
            template = emailTemplates.get(name);
        }

        if (template != null) {
            try (StringWriter writer = new StringWriter()) {
                template.process(model, writer);
                return writer.toString();
            } catch (Throwable e) {
                LOG.error(e, "Error processing email template");
                throw e;
            }
        }

        // A missing template renders as visible placeholder text instead of failing the send.
        return "[no template for " + name + "]";
    }

    /**
     * Creates a temporary access URL for the given user.
     * <p>
     * @param profile       The configuration being used for this user.
     * @param user          A user or null. Used only for password reset - it is null for registrations.
     * @param emailAddress  The email address of the users.
     * <p>
     * @return The temporary access URL for the user. The data has already been saved to the database.
     */
    TemporaryAccessUrl createTemporaryAccessUrl(SelfServiceProfile profile, PssUserOrGroup user, String emailAddress) {

        SelfServiceSettings settings = logic.getSettings().getSelfServiceSettings();

        // Expiry is now plus the configured minutes, e.g. 60 minutes from 10:00 gives 11:00. The
        // registration or reset setting is chosen by whether a profile is given.
        Instant expires = Instant.now().plus(
                (profile != null ? settings.registrationVerificationExpiryTimeMinutes : settings.passwordResetVerificationExpiryTimeMinutes),
                ChronoUnit.MINUTES);

        TemporaryAccessUrl accessUrl = new TemporaryAccessUrl();
        accessUrl.setRecipientEmail(emailAddress);
        /* There is no form of description for the registration. */
        accessUrl.setTitle(""); //$NON-NLS-1$
        if (profile != null) {
            accessUrl.setType(TemporaryAccessUrl.AccessUrlType.CREATE_USER);
        } else {
            accessUrl.setType(TemporaryAccessUrl.AccessUrlType.PASSWORD_RESET);
            accessUrl.setUser(user);
        }
        accessUrl.setExpiryDate(Date.from(expires));
        // The path must be created before saving because the audit entry and the completion URL
        // both use it.
        accessUrl.createPath();

        return saveAndLogTemporaryAccessUrl(emailAddress, accessUrl);
    }

    /**
     * Saves this URL to the data store and logs it to audit.
     */
    TemporaryAccessUrl saveAndLogTemporaryAccessUrl(String emailAddress, TemporaryAccessUrl accessUrl) {
        try (PssHibernateThreadContext ctxt = getLogic().getContext()) {
            // The audited expiry is a short date only; the time of day is dropped.
            String expiryStr = DateFormat.getDateInstance(DateFormat.SHORT).format(accessUrl.getExpiryDate());
            String path = accessUrl.getUrlPath();

            getLogic().auditLogic().logAudit(
                    AuditEntryBuilder.createWithoutSession(),
                    (accessUrl.getType() == TemporaryAccessUrl.AccessUrlType.CREATE_USER)
                    ? AuditTemplateType.PSS_USER_SELF_SERVICE_CREATE_URL_CREATED
                    : AuditTemplateType.PSS_USER_SELF_SERVICE_RESET_URL_CREATED,
                    accessUrl.getType(), emailAddress, expiryStr, path);

            ctxt.db.temporaryAccessUrls.save(accessUrl);
            ctxt.commit();

            return accessUrl;
        }
    }

    /**
     * Returns a notification message based on the template type and the user's credentials.
     * <p>
     * @param emailAddress  The email address to send to.
     * <p>
     * @return The notification ready to send.
     * @throws Throwable An error occurred building the message.
     */
    public NotificationMessage getNotificationMessage(TemplateType type, String emailAddress,
            DeviceStreamInfo deviceStreamInfo) throws Throwable {
        return getNotificationMessage(type, emailAddress, null, deviceStreamInfo, null);
    }

    /**
     * Returns a notification message based on the template type and the user's credentials. This will attempt to find the user
     * if null.
     * <p>
     * @param type          The template type
     * @param emailAddress  The email address to send to.
     * @param user          The user that the notification is for (may be null); used primarily for context content.
     * <p>
     * @return The notification ready to send.
     * @throws Throwable An error occurred building the message.
     */
    public NotificationMessage getNotificationMessage(TemplateType type, String emailAddress, PssUserOrGroup user,
            DeviceStreamInfo deviceStreamInfo, ReportNotificationTemplateFields reportConfig) throws Throwable {
        if (user == null) {
            user = getLogic().userAndGroupLogic().findPssUser(emailAddress, false);
        }

        return createNotificationMessage(type, emailAddress, null, user, deviceStreamInfo, reportConfig);
    }

    /** (API Method)
     * Processes a request for a new user registration for the given email address.
     * <p>
     * This tests if the email address is registered and if so, sends the 'already registered' message. Otherwise
     * it finds a matching profile and sends the registration link. No action is taken if the address
     * doesn't match any profile (and the audit trail will record this).
     * <p>
     * @param emailAddress      The email address of the user.
     * @param selfServiceOnly   If true, only consider profiles that are enabled for self-service.
     *
     */
    public void requestRegistration(String emailAddress, boolean selfServiceOnly) {
        PssUserOrGroup user = getLogic().userAndGroupLogic().findPssUser(emailAddress, false);
        // ENABLED users get the already-registered email. DISABLED users are only audited, and
        // neither state receives a registration link.
        if (user != null && registeredSet.contains(user.getState())) {
            handleUserAlreadyRegistered(emailAddress, user);
            return;
        }

        List<PssUserOrGroup> users = getLogic().userAndGroupLogic().findPssUsersByEmail(emailAddress, false);
        // The sort uses the users' natural order, so which registered account is picked depends on
        // PssUserOrGroup's comparison.
        user = users.stream()
                .filter(u -> registeredSet.contains(u.getState()))
                .sorted()
                .findFirst()
                .orElse(null);
        if (user != null && registeredSet.contains(user.getState())) {
            handleUserAlreadyRegistered(emailAddress, user);
            return;
        }

        SelfServiceProfile profile = getSelfServiceProfileForAddress(emailAddress, selfServiceOnly);
        // No matching profile sends nothing and is only audited, so the caller cannot tell the
        // difference from the response.
        if (profile != null) {
            sendEmail(profile, null, emailAddress);
        } else {
            logic.auditLogic().logAudit(new AuditEntryBuilder(),
                    AuditTemplateType.PSS_USER_SELF_SERVICE_CREATION_FAILED_EMAIL_NOT_MATCH_PROFILE, emailAddress,
                    selfServiceOnly ? "self-service-only" : "any");
        }
    }

    /**
     * Handles the fact the user is already registered/exists.
     */
    void handleUserAlreadyRegistered(String emailAddress, PssUserOrGroup user) {
        LOG.info("Attempt to register existing user with address %s", emailAddress);
        // Only ENABLED users are emailed; every existing-address attempt is still audited.
        if (user.getState() == PssUserOrGroup.PssUserState.ENABLED) {
            sendAlreadyRegisteredEmail(emailAddress);
        }

        logic.auditLogic().logAudit(new AuditEntryBuilder(),
                AuditTemplateType.PSS_USER_SELF_SERVICE_CREATION_FAILED_ADDR_EXISTS, emailAddress);
    }

    /** (API Method)
     * Processes a request for a password reset link for the given email address.
     * <p>
     * This tests if the email address is registered and if so, sends the password reset link. No action is taken
     * if the address doesn't exist (and the audit trail will record this).
     * <p>
     * @param emailAddress The email address of the user.
     *
     */
    public void requestPasswordReset(String emailAddress) {
        List<PssUserOrGroup> users = getLogic().userAndGroupLogic().findPssUsersByEmail(emailAddress, true);
        if (!users.isEmpty()) {
            if (users.size() > 1) {
                LOG.info("There are %d users associated with the address %s for the password reset.", users.size(), emailAddress);
            }

            users.stream()
                    .filter(u -> u.getState() == PssUserOrGroup.PssUserState.ENABLED).findFirst()
                    .ifPresentOrElse(u -> sendEmail(null, u, emailAddress),
                            () -> logic.auditLogic().logAudit(new AuditEntryBuilder(),
                                    AuditTemplateType.PSS_USER_PASSWORD_RESET_FAILED_NOT_ENABLED, emailAddress));
        } else {
            logic.auditLogic().logAudit(new AuditEntryBuilder(),
                    AuditTemplateType.PSS_USER_PASSWORD_RESET_FAILED_UNREGISTERED_ADDR, emailAddress);
        }
    }

    /**
     * Compiles the subject and content templates for the given template types.
     */
    void createTemplates(TemplateType... templateTypes) throws IOException {
        for (TemplateType templateType: templateTypes) {
            String content = templateType.name() + SUFFIX_CONTENT;
            String subject = templateType.name() + SUFFIX_SUBJECT;

            // Called only while rebuildCaches holds the lock; getEmailConfig re-enters the same
            // monitor, which Java allows. Each type must already have a config in configsCache, or
            // the dereference throws and rebuildCaches logs it, leaving the remaining types
            // without templates.
            emailTemplates.put(content, TemplateUtil.createMetadataTemplate(content, getEmailConfig(templateType).contentTemplate));
            emailTemplates.put(subject, TemplateUtil.createMetadataTemplate(subject, getEmailConfig(templateType).subjectTemplate));
        }
    }
}
