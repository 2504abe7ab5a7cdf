/*
 * Builds the notification settings view from the stored Settings. The base class receives the
 * settings and the read-only flag. The external notification part is then flattened into per-event
 * enable flags plus one email template entry per event type. Each template falls back to a
 * built-in default when none is stored, so the template list always holds the same five entries in
 * a fixed order.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.logic.selfservice.SelfServiceLogic;
import com.albenex.pss.manager.model.DeviceReturnReminderConfig;
import com.albenex.pss.manager.model.ExternalNotifications;
import com.albenex.pss.manager.model.Settings;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.List;

public class ExternalNotificationsAdto extends BaseSettingsAdto {

    /**
     * After construction this always holds five entries in the order FIRST_LOGIN,
     * DEVICE_STREAMING, STORAGE_WARNING, DEVICE_ESCALATION, DEVICE_RETURN_REMINDER, and anything
     * that reads them by position depends on that order.
     */
    public List<SelfServiceEmailConfigAdto> templates;

    @Schema(description = "Enable notifications on first login.")
    public Boolean firstLoginEnabled;

    @Schema(description = "Enable notifications for when device streaming starts.")
    public Boolean deviceStreamingEnabled;

    @Schema(description = "Enable notifications for storage warnings.")
    public Boolean storageWarningEnabled;

    @Schema(description = "Enable notification for when a device escalates.")
    public Boolean deviceEscalationEnabled;

    @Schema(description = "Enable notification for when a device is not returned.")
    public Boolean deviceReturnReminderEnabled;

    @Schema(description = "Device not returned notification configuration.")
    public DeviceReturnReminderConfig deviceReturnReminderConfig;

    @Schema(description = "Whether the system has email settings configured.")
    public boolean emailSettingsEnabled;

    public ExternalNotificationsAdto(Settings settings, boolean readOnly) {
        super(settings, readOnly);

        ExternalNotifications en = settings.getExternalNotifications();

        this.templates = new ArrayList<>();
        // When the stored email config is null, the matching DEFAULT_ constant is used instead.
        // For example, a null firstLoginEmail gives an entry built from
        // DEFAULT_FIRST_LOGIN_CONFIG, so no event type is ever missing from the list.
        this.templates.add(new SelfServiceEmailConfigAdto(SelfServiceLogic.TemplateType.FIRST_LOGIN, en.firstLoginEmail != null ? en.firstLoginEmail : ExternalNotifications.DEFAULT_FIRST_LOGIN_CONFIG));
        this.templates.add(new SelfServiceEmailConfigAdto(SelfServiceLogic.TemplateType.DEVICE_STREAMING, en.deviceStreamingEmail != null ? en.deviceStreamingEmail : ExternalNotifications.DEFAULT_DEVICE_STREAM_CONFIG));
        this.templates.add(new SelfServiceEmailConfigAdto(SelfServiceLogic.TemplateType.STORAGE_WARNING, en.storageWarningEmail != null ? en.storageWarningEmail : ExternalNotifications.DEFAULT_STORAGE_WARNING_CONFIG));
        this.templates.add(new SelfServiceEmailConfigAdto(SelfServiceLogic.TemplateType.DEVICE_ESCALATION, en.deviceEscalationEmail != null ? en.deviceEscalationEmail : ExternalNotifications.DEFAULT_DEVICE_ESCALATION_CONFIG));
        this.templates.add(new SelfServiceEmailConfigAdto(SelfServiceLogic.TemplateType.DEVICE_RETURN_REMINDER, en.deviceReturnReminderEmail != null ? en.deviceReturnReminderEmail : ExternalNotifications.DEFAULT_DEVICE_RETURN_REMINDER_CONFIG));

        // The flags and the return reminder config are copied unchanged with no defaulting, unlike
        // the templates above, so whatever the stored settings hold reaches the client as is.
        this.firstLoginEnabled = en.firstLoginEnabled;
        this.deviceStreamingEnabled = en.deviceStreamingEnabled;
        this.storageWarningEnabled = en.storageWarningEnabled;
        this.deviceEscalationEnabled = en.deviceEscalationEnabled;
        this.deviceReturnReminderEnabled = en.deviceReturnReminderEnabled;
        this.deviceReturnReminderConfig = en.deviceReturnReminderConfig;
        // This value is read from the email properties rather than from the notification settings,
        // and is reported separately from the per-event flags above.
        this.emailSettingsEnabled = settings.getEmailProperties().enable;
    }
}
