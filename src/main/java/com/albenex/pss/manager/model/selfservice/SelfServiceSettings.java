/*
 * Holds the self-service settings for password reset and registration: on/off flags, link expiry
 * in minutes, registration terms, three email configs, and the login-page labels. defaultSettings
 * builds the standard starting values. The nested user type maps the class to a JSON column
 * through JsonUserType. equals and hashCode cover the same twelve fields, so any field added here
 * must be added to both.
 */
package com.albenex.pss.manager.model.selfservice;

import com.albenex.pss.manager.hibernate.JsonUserType;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;

import java.io.Serializable;
import java.util.Objects;

public class SelfServiceSettings implements Serializable
{
    /**
     * Passes SelfServiceSettings.class to the JsonUserType constructor.
     */
    public static class SelfServiceSettingsUserType extends JsonUserType<SelfServiceSettings>
    {
        public SelfServiceSettingsUserType()
        {
            super(SelfServiceSettings.class);
        }
    }

    private static final long serialVersionUID = 5726549919063440063L;

    /**
     * 24 * 60 = 1440 minutes, which is one day.
     */
    public static final long DEFAULT_EXPIRY_MINS = 24 * 60;

    public static final String DEFAULT_WELCOME_SUBJECT = "Welcome";
    /**
     * The body keeps its ${siteHost}, ${username} and ${completionUrl} placeholders unfilled.
     */
    public static final String DEFAULT_WELCOME_EMAIL = "Thank you for registering with ${siteHost}.\n\n" +
            "Your user name is : ${username}\n\n" +
            "Please click on the link to complete the registration process : ${completionUrl}\n";
    public static final String DEFAULT_ALREADY_REGISTERED_SUBJECT = "Registration";
    public static final String DEFAULT_ALREADY_REGISTERED_EMAIL = "You are already registered at ${siteHost}.\n\n" +
            "Please click on the link to login : ${loginUrl}\n";
    public static final String DEFAULT_PASSWORD_RESET_SUBJECT = "Password Reset";
    public static final String DEFAULT_PASSWORD_RESET_EMAIL = "You have requested a password reset.\n\n" +
            "Your user name is : ${username}\n\n" +
            "Please click on the link to reset your password : ${completionUrl}\n";

    /**
     * defaultSettings hands these shared instances to every settings object it builds. Because
     * their fields are public, editing one through a settings object changes the default
     * everywhere.
     */
    public static final SelfServiceEmailConfig DEFAULT_WELCOME_CONFIG = new SelfServiceEmailConfig(DEFAULT_WELCOME_SUBJECT,
                                                                                                   DEFAULT_WELCOME_EMAIL,
                                                                                                   false);

    public static final SelfServiceEmailConfig DEFAULT_ALREADY_REGISTERED_CONFIG = new SelfServiceEmailConfig(DEFAULT_ALREADY_REGISTERED_SUBJECT,
                                                                                                              DEFAULT_ALREADY_REGISTERED_EMAIL,
                                                                                                              false);

    public static final SelfServiceEmailConfig DEFAULT_PASSWORD_RESET_CONFIG = new SelfServiceEmailConfig(DEFAULT_PASSWORD_RESET_SUBJECT,
                                                                                                          DEFAULT_PASSWORD_RESET_EMAIL,
                                                                                                          false);

    public static final String DEFAULT_REGISTER_LABEL = "Unregistered?";
    public static final String DEFAULT_REGISTER_LINK_TEXT = "Register here";
    public static final String DEFAULT_PASSWORD_RESET_LABEL = "Forgotten password?";
    public static final String DEFAULT_PASSWORD_RESET_LINK_TEXT = "reset here";

    /**
     * A plain new SelfServiceSettings() leaves both expiry times at 0 and all three emails null.
     * Use defaultSettings to get 1440 minutes and the default emails.
     */
    public boolean passwordResetEnabled;
    public long passwordResetVerificationExpiryTimeMinutes;
    public boolean registrationEnabled;
    public long registrationVerificationExpiryTimeMinutes;
    public String registrationTerms;

    public SelfServiceEmailConfig welcomeEmail;
    public SelfServiceEmailConfig alreadyRegisteredEmail;
    public SelfServiceEmailConfig passwordResetEmail;

    /**
     * The four label fields get their values here rather than in defaultSettings, so both ways of
     * creating the object start with the same labels.
     */
    public String registerLabel = DEFAULT_REGISTER_LABEL;
    public String registerLinkText = DEFAULT_REGISTER_LINK_TEXT;
    public String passwordResetLabel = DEFAULT_PASSWORD_RESET_LABEL;
    public String passwordResetLinkText = DEFAULT_PASSWORD_RESET_LINK_TEXT;

    /**
     * Both features start disabled and there are no terms. Both expiry times are 1440 minutes. The
     * three emails point at the shared default configs.
     */
    public static SelfServiceSettings defaultSettings()
    {
        SelfServiceSettings settings = new SelfServiceSettings();
        settings.passwordResetEnabled = false;
        settings.registrationEnabled = false;
        settings.registrationTerms = null;
        settings.passwordResetVerificationExpiryTimeMinutes = DEFAULT_EXPIRY_MINS;
        settings.registrationVerificationExpiryTimeMinutes = DEFAULT_EXPIRY_MINS;
        settings.welcomeEmail = DEFAULT_WELCOME_CONFIG;
        settings.alreadyRegisteredEmail = DEFAULT_ALREADY_REGISTERED_CONFIG;
        settings.passwordResetEmail = DEFAULT_PASSWORD_RESET_CONFIG;
        return settings;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        SelfServiceSettings other = (SelfServiceSettings) obj;
        // The nested email configs are compared with ObjectUtil.areEqual, which in turn depends on
        // SelfServiceEmailConfig.equals. Two default objects are equal because they share the same
        // config instances and the same label strings.
        return passwordResetVerificationExpiryTimeMinutes == other.passwordResetVerificationExpiryTimeMinutes &&
                registrationVerificationExpiryTimeMinutes == other.registrationVerificationExpiryTimeMinutes &&
                ObjectUtil.areEqual(welcomeEmail, other.welcomeEmail) &&
                ObjectUtil.areEqual(alreadyRegisteredEmail, other.alreadyRegisteredEmail) &&
                ObjectUtil.areEqual(passwordResetEmail, other.passwordResetEmail) &&
                (passwordResetEnabled == other.passwordResetEnabled) &&
                (registrationEnabled == other.registrationEnabled) &&
                StringUtil.areEqual(registrationTerms, other.registrationTerms) &&
                StringUtil.areEqual(passwordResetLabel, other.passwordResetLabel) &&
                StringUtil.areEqual(passwordResetLinkText, other.passwordResetLinkText) &&
                StringUtil.areEqual(registerLabel, other.registerLabel) &&
                StringUtil.areEqual(registerLinkText, other.registerLinkText);
    }

    @Override
    public int hashCode()
    {
        // This lists the same twelve fields as equals, so equal objects get equal hashes. The
        // nested configs add their own hashCode values to the result.
        return Objects.hash(passwordResetEnabled, passwordResetVerificationExpiryTimeMinutes,
                            registrationEnabled, registrationVerificationExpiryTimeMinutes, registrationTerms,
                            welcomeEmail, alreadyRegisteredEmail, passwordResetEmail,
                            registerLabel, registerLinkText, passwordResetLabel, passwordResetLinkText);
    }


}
