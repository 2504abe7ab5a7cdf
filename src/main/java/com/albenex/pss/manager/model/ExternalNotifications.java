/*
 * Holds the email notification settings for five events: first login, device streaming, device
 * escalation, device return reminder and storage warning. Each event has an optional
 * SelfServiceEmailConfig and an enabled flag, and the return reminder also has its own config. The
 * static defaults give each event a subject and body template with ${...} placeholders. of builds
 * an instance from the web API DTO, starting from a clone of a supplied default. equals and
 * hashCode use all eleven instance fields, so stored settings compare by content.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.JsonUserType;
import com.albenex.pss.manager.model.selfservice.SelfServiceEmailConfig;
import com.albenex.pss.manager.webserver.api.dto.ExternalNotificationsAdto;
import com.albenex.pss.manager.webserver.api.dto.SelfServiceEmailConfigAdto;
import com.albenex.pss.util.ObjectUtil;

import jakarta.persistence.Transient;

import java.io.Serializable;
import java.util.Objects;

/*
 * stores the configurations for external notifications.
 */
public class ExternalNotifications implements Serializable, Cloneable {

    private static final long serialVersionUID = -531016886867654815L;

    public SelfServiceEmailConfig firstLoginEmail;
    public SelfServiceEmailConfig deviceStreamingEmail;
    public SelfServiceEmailConfig deviceEscalationEmail;
    public SelfServiceEmailConfig deviceReturnReminderEmail;
    public SelfServiceEmailConfig storageWarningEmail;
    public boolean firstLoginEnabled;
    public boolean deviceStreamingEnabled;
    public boolean deviceEscalationEnabled;
    public boolean deviceReturnReminderEnabled;
    public boolean storageWarningEnabled;
    /**
     * Each new instance starts from DeviceReturnReminderConfig.defaultConfig(); of replaces it
     * with the value built from the DTO.
     */
    public DeviceReturnReminderConfig deviceReturnReminderConfig = DeviceReturnReminderConfig.defaultConfig();

    public static final String DEFAULT_FIRST_LOGIN_SUBJECT = "${systemName} : User first log in";
    /**
     * ${displayName} follows ${username} with no separator, so any spacing or brackets must come
     * from the value bound to displayName.
     */
    public static final String DEFAULT_FIRST_LOGIN_EMAIL = "User ${username}${displayName} has logged in for " +
                                                              "the first time on ${systemName}";
    public static final SelfServiceEmailConfig DEFAULT_FIRST_LOGIN_CONFIG =
            new SelfServiceEmailConfig(DEFAULT_FIRST_LOGIN_SUBJECT, DEFAULT_FIRST_LOGIN_EMAIL, false);

    public static final String DEFAULT_DEVICE_STREAM_SUBJECT = "${systemName}: ${operatorOrDevice} has started streaming";
    public static final String DEFAULT_DEVICE_STREAM_EMAIL = "${operatorOrDevice} has started streaming ${streamUrl} on ${systemName}";
    public static final SelfServiceEmailConfig DEFAULT_DEVICE_STREAM_CONFIG =
            new SelfServiceEmailConfig(DEFAULT_DEVICE_STREAM_SUBJECT, DEFAULT_DEVICE_STREAM_EMAIL, false);

    public static final String DEFAULT_DEVICE_ESCALATION_SUBJECT = "${systemName}: ${operatorOrDevice} has started escalation";
    public static final String DEFAULT_DEVICE_ESCALATION_EMAIL = "${operatorOrDevice} has started escalation ${streamUrl} on ${systemName}";
    public static final SelfServiceEmailConfig DEFAULT_DEVICE_ESCALATION_CONFIG =
            new SelfServiceEmailConfig(DEFAULT_DEVICE_ESCALATION_SUBJECT, DEFAULT_DEVICE_ESCALATION_EMAIL, false);

    public static final String DEFAULT_STORAGE_WARNING_SUBJECT =
            "File storage warning";
    /**
     * The body uses a FreeMarker-style <#list> loop that emits one line per storage warning,
     * giving its category and its level as a percentage.
     */
    public static final String DEFAULT_STORAGE_WARNING_EMAIL =
            "A File Space on ${system} has exceeded the threshold:" + "\n" + "\n" +
            "<#list storageWarnings as message>" +
            "  ${message.category} : ${message.level}%" + "\n" +
            "</#list>";
    public static final SelfServiceEmailConfig DEFAULT_STORAGE_WARNING_CONFIG =
            new SelfServiceEmailConfig(DEFAULT_STORAGE_WARNING_SUBJECT, DEFAULT_STORAGE_WARNING_EMAIL, false);

    public static final String DEFAULT_DEVICE_RETURN_REMINDER_SUBJECT = "${systemName}: Please return your body-worn camera";
    /**
     * Plain text with embedded newlines; the only placeholders are ${systemName} in the subject
     * and ${device} in the body.
     */
    public static final String DEFAULT_DEVICE_RETURN_REMINDER_EMAIL = "Your body-worn camera device ${device} is now overdue for return.\n" +
                                                                "\n" +
                                                                "To ensure equipment availability for all staff, please return your device to a docking" +
                                                                         " station as soon as possible.\n" +
                                                                "If you have already docked this device, please ensure that it is pressed firmly into " +
                                                                         "the dock and the device LEDs indicate the device is charging.\n" +
                                                                "If this device has been lost, stolen or damaged, please contact your body-worn device" +
                                                                         " administrator.";
    public static final SelfServiceEmailConfig DEFAULT_DEVICE_RETURN_REMINDER_CONFIG =
            new SelfServiceEmailConfig(DEFAULT_DEVICE_RETURN_REMINDER_SUBJECT, DEFAULT_DEVICE_RETURN_REMINDER_EMAIL, false);

    /**
     * Lets Hibernate persist the whole settings object through JsonUserType bound to this class.
     */
    public static class ExternalNotificationsUserType extends JsonUserType<ExternalNotifications> {

        public ExternalNotificationsUserType() {
            super(ExternalNotifications.class);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        ExternalNotifications that = (ExternalNotifications)obj;
        // ObjectUtil.areEqual handles the object fields, which may be null; the five flags are
        // compared directly.
        return ObjectUtil.areEqual(firstLoginEmail, that.firstLoginEmail) &&
               ObjectUtil.areEqual(storageWarningEmail, that.storageWarningEmail) &&
               ObjectUtil.areEqual(deviceStreamingEmail, that.deviceStreamingEmail) &&
               ObjectUtil.areEqual(deviceEscalationEmail, that.deviceEscalationEmail) &&
               ObjectUtil.areEqual(deviceReturnReminderEmail, that.deviceReturnReminderEmail) &&
               firstLoginEnabled == that.firstLoginEnabled &&
               deviceStreamingEnabled == that.deviceStreamingEnabled &&
               storageWarningEnabled == that.storageWarningEnabled &&
               deviceEscalationEnabled == that.deviceEscalationEnabled &&
               deviceReturnReminderEnabled == that.deviceReturnReminderEnabled &&
               ObjectUtil.areEqual(deviceReturnReminderConfig, that.deviceReturnReminderConfig);
    }

    @Override
    public int hashCode() {
        // Hashes the same eleven fields that equals compares; the different order does not affect
        // consistency.
        return Objects.hash(firstLoginEmail,
                            deviceStreamingEmail,
                            storageWarningEmail,
                            deviceEscalationEmail,
                            deviceReturnReminderEmail,
                            firstLoginEnabled,
                            deviceStreamingEnabled,
                            storageWarningEnabled,
                            deviceEscalationEnabled,
                            deviceReturnReminderEnabled,
                            deviceReturnReminderConfig);
    }

    /**
     * Email configs are replaced only when the DTO has a template of that type and that event's
     * flag is TRUE. A disabled or unlisted event keeps the default's config. The flags are then
     * set from the DTO, with null treated as false.
     */
    @Transient
    public static ExternalNotifications of(ExternalNotificationsAdto adto, ExternalNotifications defaultConfig) {
        ExternalNotifications config = new ExternalNotifications();

        // The class implements Cloneable, so Object.clone does not throw here; the catch only
        // satisfies the checked exception.
        try {
            if (defaultConfig != null) {
                // Object.clone is shallow, so email configs that are not replaced below stay the
                // same objects as in defaultConfig.
                config = (ExternalNotifications)defaultConfig.clone();
            }
        } catch (CloneNotSupportedException e) {
            // ignore.
        }

        // A null template list leaves every email config as cloned, but the flags below are still
        // set.
        if(adto.templates != null) {
            for(SelfServiceEmailConfigAdto from : adto.templates) {
                SelfServiceEmailConfig to = new SelfServiceEmailConfig();

                to.contentTemplate = from.contentTemplate;
                to.subjectTemplate = from.subjectTemplate;
                to.sendAsHtml = from.sendAsHtml;

                // Template types with no case here are ignored. If an enabled type appears twice,
                // the later template wins.
                switch(from.templateType) {
                    case FIRST_LOGIN:
                        // Boolean.TRUE.equals treats a null flag as disabled: with
                        // firstLoginEnabled null, a FIRST_LOGIN template is dropped and the
                        // default's firstLoginEmail is kept.
                        if(Boolean.TRUE.equals(adto.firstLoginEnabled)) {
                            config.firstLoginEmail = to;
                        }
                        break;
                    case DEVICE_STREAMING:
                        if(Boolean.TRUE.equals(adto.deviceStreamingEnabled)) {
                            config.deviceStreamingEmail = to;
                        }
                        break;
                    case STORAGE_WARNING:
                        if(Boolean.TRUE.equals(adto.storageWarningEnabled)) {
                            config.storageWarningEmail = to;
                        }
                        break;
                    case DEVICE_ESCALATION:
                        if(Boolean.TRUE.equals(adto.deviceEscalationEnabled)) {
                            config.deviceEscalationEmail = to;
                        }
                        break;
                    case DEVICE_RETURN_REMINDER:
                        if(Boolean.TRUE.equals(adto.deviceReturnReminderEnabled)) {
                            config.deviceReturnReminderEmail = to;
                        }
                        break;
                }
            }
        }

        // The flags are set after the loop, so an event can end up disabled while still holding
        // the cloned default's email config.
        config.firstLoginEnabled = adto.firstLoginEnabled != null ? adto.firstLoginEnabled : false;
        config.deviceStreamingEnabled = adto.deviceStreamingEnabled != null ? adto.deviceStreamingEnabled : false;
        config.storageWarningEnabled = adto.storageWarningEnabled != null ? adto.storageWarningEnabled : false;
        config.deviceEscalationEnabled = adto.deviceEscalationEnabled != null ? adto.deviceEscalationEnabled : false;
        config.deviceReturnReminderEnabled = adto.deviceReturnReminderEnabled != null ? adto.deviceReturnReminderEnabled : false;
        // The cloned reminder config is always replaced, so the default's reminder settings are
        // never carried over.
        config.deviceReturnReminderConfig = DeviceReturnReminderConfig.of(adto.deviceReturnReminderConfig);

        return config;
    }
}
